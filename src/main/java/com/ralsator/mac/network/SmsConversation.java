/*
 * Summarises one SMS thread for listing: thread id, snippet text, date, read state and address,
 * all fixed at construction.
 */
package com.ralsator.mac.network;

import java.util.Objects;

public class SmsConversation {
    public final long threadId;
    public final String snippet;
    public final long date;
    public final boolean read;
    public final String address;

    public SmsConversation(long threadId, String snippet, long date, boolean read, String address) {
        this.threadId = threadId;
        this.snippet = snippet;
        this.date = date;
        this.read = read;
        this.address = address;
    }

    /**
     * Equality and hash use threadId alone, so two snapshots of one thread with different snippets
     * or read flags count as the same conversation, e.g. in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SmsConversation that = (SmsConversation) o;
        return threadId == that.threadId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(threadId);
    }
}
