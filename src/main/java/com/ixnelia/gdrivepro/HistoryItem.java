package com.ixnelia.gdrivepro;

/**
 * One row of a listing: the path, the entry, nesting depth, label, timestamp and a folder flag.
 */
public class HistoryItem {

    private int direction;
    private String path;
    private int depth;
    private String label;
    private String timestamp;
    private boolean folder;
    private DriveEntry entry;

    /**
     * listFilesRecursive passes direction 0, an empty label and the modified date as the
     * timestamp.
     */
    public HistoryItem(int direction, String path, DriveEntry entry, int depth, String label, String timestamp, boolean folder) {
        this.direction = direction;
        this.path = path;
        this.depth = depth;
        this.label = label;
        this.timestamp = timestamp;
        this.folder = folder;
        this.entry = entry;
    }

    public int getDirection() {
        return this.direction;
    }

    public String getPath() {
        return this.path;
    }

    public DriveEntry getEntry() {
        return this.entry;
    }

    /**
     * Depth is only as accurate as the value the producer supplies.
     */
    public int getDepth() { return this.depth; }

    public String getLabel() { return this.label; }

    public String getTimestamp() { return this.timestamp; }

    public boolean isFolder() { return this.folder; }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEntry(DriveEntry entry) { this.entry = entry; }

    public void setDepth(int depth) { this.depth = depth; }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

    public void setFolder(boolean folder) { this.folder = folder; }
}
