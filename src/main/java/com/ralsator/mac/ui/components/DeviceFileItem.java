/*
 * Holds one file or directory entry: its name, path, directory flag, size and last-modified value
 * are fixed at construction.
 */
package com.ralsator.mac.ui.components;

public class DeviceFileItem {
    private final String name;
    private final String path;
    private final boolean isDir;
    private final long size;
    private final long lastModified;
    /**
     * The only mutable field; it starts false and changes only through setSelected.
     */
    private boolean selected;

    public DeviceFileItem(String name, String path, boolean isDir, long size, long lastModified) {
        this.name = name;
        this.path = path;
        this.isDir = isDir;
        this.size = size;
        this.lastModified = lastModified;
        this.selected = false;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public boolean isDir() { return isDir; }
    public long getSize() { return size; }
    public long getLastModified() { return lastModified; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
