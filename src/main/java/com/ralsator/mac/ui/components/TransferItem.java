/*
 * Holds the live progress of a single send or receive. Fields are volatile or atomic so that
 * values written on one thread are seen by others. recomputeRate turns samples of bytesDone into a
 * smoothed speed and an ETA, and progress gives a fraction from 0 to 1.
 */
package com.ralsator.mac.ui.components;

import java.util.concurrent.atomic.AtomicLong;

/** A single file transfer row state (either an outgoing send or an incoming receive). */
public class TransferItem {
    public enum Status { IN_PROGRESS, COMPLETED, FAILED, CANCELLED }
    public enum Direction { SEND, RECEIVE }

    public final String transferId;
    public final String fileName;
    public volatile long totalBytes;
    public final Direction direction;
    public final AtomicLong bytesDone = new AtomicLong(0);
    public volatile Status status = Status.IN_PROGRESS;
    public volatile double bytesPerSecond = 0;
    /**
     * A value of -1 means the ETA is unknown.
     */
    public volatile long etaSeconds = -1;
    public volatile boolean cancelRequested = false;
    public volatile java.nio.file.Path filePath = null;
    /**
     * The last sample point used for the rate. It starts at construction time with 0 bytes.
     */
    private long lastSampleTimeMs;
    private long lastSampleBytes;

    public TransferItem(String transferId, String fileName, long totalBytes, Direction direction) {
        this.transferId = transferId;
        this.fileName = fileName;
        this.totalBytes = totalBytes;
        this.direction = direction;
        this.lastSampleTimeMs = System.currentTimeMillis();
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void recomputeRate() {
        long now = System.currentTimeMillis();
        long done = bytesDone.get();
        long dtMs = now - lastSampleTimeMs;
        // Samples taken less than 200 ms apart leave the rate unchanged, though the ETA below is
        // still recalculated.
        if (dtMs >= 200) {
            long deltaBytes = done - lastSampleBytes;
            double instantaneous = deltaBytes / (dtMs / 1000.0);
            // The first sample, taken while the rate is 0 or less, is used as is. After that the
            // new rate is 60% old and 40% new: an old rate of 1000 B/s with a new sample of 2000
            // B/s gives 1400 B/s.
            bytesPerSecond = bytesPerSecond <= 0 ? instantaneous : bytesPerSecond * 0.6 + instantaneous * 0.4;
            lastSampleTimeMs = now;
            lastSampleBytes = done;
        }
        // For example, 7000 bytes remaining at 1400 B/s gives an ETA of 5 seconds.
        long remaining = totalBytes - done;
        // A rate of 1 B/s or less, or an unknown size, makes the ETA unknown, so a stalled transfer
        // shows no estimate.
        etaSeconds = bytesPerSecond > 1 && totalBytes > 0 ? Math.round(remaining / bytesPerSecond) : -1;
    }

    public double progress() {
        // With an unknown or zero size, progress stays at 0 until the status becomes COMPLETED,
        // and then it jumps to 1.
        if (totalBytes <= 0) return status == Status.COMPLETED ? 1.0 : 0.0;
        // Capped at 1.0 in case bytesDone goes past totalBytes.
        return Math.min(1.0, (double) bytesDone.get() / totalBytes);
    }
}
