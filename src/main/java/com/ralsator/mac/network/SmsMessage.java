package com.ralsator.mac.network;

/** One SMS of a thread. Type 1 is received, 2 is sent; id -1 marks a local placeholder. */
public class SmsMessage {
    /**
     * Compare with -1 to tell a local placeholder from a message the phone reported.
     */
    public final long id;
    public final long threadId;
    public final String address;
    public final String body;
    public final long date;
    /**
     * Only 1 (received) and 2 (sent) have a meaning here.
     */
    public final int type;
    public final boolean read;

    public SmsMessage(long id, long threadId, String address, String body, long date, int type, boolean read) {
        this.id = id;
        this.threadId = threadId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.read = read;
    }
}
