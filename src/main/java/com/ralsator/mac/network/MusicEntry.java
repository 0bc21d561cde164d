/*
 * Holds one audio track's metadata in public final fields set by the constructor.
 */
package com.ralsator.mac.network;

public class MusicEntry {
    public final long id;
    public final String title;
    public final String artist;
    public final String album;
    public final long duration;
    public final long size;
    public final String mimeType;
    public final long dateAdded;
    public final String fileName;
    /**
     * Base64 text of the album art, or null when the track was built with the shorter constructor.
     */
    public final String albumArtBase64;

    public MusicEntry(long id, String title, String artist, String album, long duration, long size, String mimeType, long dateAdded, String fileName, String albumArtBase64) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.mimeType = mimeType;
        this.dateAdded = dateAdded;
        this.fileName = fileName;
        this.albumArtBase64 = albumArtBase64;
    }

    /**
     * For tracks without album art; it delegates to the full constructor with albumArtBase64 set
     * to null.
     */
    public MusicEntry(long id, String title, String artist, String album, long duration, long size, String mimeType, long dateAdded, String fileName) {
        this(id, title, artist, album, duration, size, mimeType, dateAdded, fileName, null);
    }
}
