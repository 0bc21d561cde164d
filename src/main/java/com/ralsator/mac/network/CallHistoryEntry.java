package com.ralsator.mac.network;

/** One call of the phone's call log (CALL_HISTORY). Duration is in seconds. */
public class CallHistoryEntry {
    public final String name;
    public final String number;
    public final String type;
    public final long timestamp;
    public final long duration;

    public CallHistoryEntry(String name, String number, String type, long timestamp, long duration) {
        this.name = name;
        this.number = number;
        // A null type counts as "accepted", which isIncoming treats as incoming.
        this.type = type != null ? type : "accepted";
        this.timestamp = timestamp;
        this.duration = duration;
    }

    public boolean isMissed() { return type.equalsIgnoreCase("missed"); }

    /**
     * "accepted" is reported as incoming. All the type checks ignore case.
     */
    public boolean isIncoming() { return type.equalsIgnoreCase("incoming") || type.equalsIgnoreCase("accepted"); }

    public boolean isOutgoing() { return type.equalsIgnoreCase("outgoing"); }

    /**
     * Both "declined" and "rejected" count as declined.
     */
    public boolean isDeclined() { return type.equalsIgnoreCase("declined") || type.equalsIgnoreCase("rejected"); }

    /** The name, else the number, else "Unknown". */
    public String displayName() {
        if (name != null && !name.isBlank()) return name;
        if (number != null && !number.isBlank()) return number;
        return "Unknown";
    }

    /** m:ss, or h:mm:ss from an hour up. */
    public String formattedDuration() {
        // Example: 3725 s gives 1:02:05, and 65 s gives 1:05.
        long h = duration / 3600, m = (duration % 3600) / 60, s = duration % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }
}
