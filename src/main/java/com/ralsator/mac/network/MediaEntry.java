/*
 * Holds one media item's metadata in public fields, each set once by the constructor in
 * declaration order.
 */
package com.ralsator.mac.network;

public class MediaEntry {
    public final long id;
    public final String name;
    public final String type;
    public final String mimeType;
    public final long size;
    public final long dateAdded;
    public final long duration;
    public final int width;
    public final int height;
    public final int orientation;
    /**
     * The only mutable field, so a thumbnail can be attached after the entry is built; it stays
     * null until then.
     */
    public String thumbnailBase64;

    public MediaEntry(long id, String name, String type, String mimeType, long size, long dateAdded, long duration, int width, int height, int orientation) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.mimeType = mimeType;
        this.size = size;
        this.dateAdded = dateAdded;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }
}
