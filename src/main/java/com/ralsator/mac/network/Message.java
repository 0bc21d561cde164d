/*
 * Converts between Message objects and single-line JSON text; toWire writes the same "type" and
 * "payload" keys that parse reads.
 */
package com.ralsator.mac.network;

import org.json.JSONObject;

/**
 * Wire message: one JSON object with a "type" string and a "payload" object.
 */
public class Message {
    public String type;
    public JSONObject payload;

    public Message(String type, JSONObject payload) {
        this.type = type;
        // The constructor never stores a null payload, so fresh messages can be read and filled
        // without a null check.
        this.payload = payload != null ? payload : new JSONObject();
    }

    public static Message parse(String line) {
        JSONObject obj = new JSONObject(line);
        // getString throws JSONException when "type" is missing; a missing or non-object payload
        // becomes an empty object.
        return new Message(obj.getString("type"), obj.optJSONObject("payload"));
    }

    public String toWire() {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("payload", payload);
        return obj.toString();
    }

    public static Message of(String type) {
        return new Message(type, new JSONObject());
    }
}
