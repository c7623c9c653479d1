package com.ixnelia.gdrivepro;

/**
 * One item of a folder pair, a row of table paths: its row id, local path, Drive entry, the id of
 * its folder pair, the local flag (the file's time), the remote flag (Drive's modified date) and a
 * folder flag.
 */
public class HistoryItem {

    private int id;
    private String path;
    private int syncId;
    private String localFlag;
    private String remoteFlag;
    private boolean folder;
    private DriveEntry entry;

    /**
     * listFilesRecursive passes id 0, an empty local flag and the modified date as the remote
     * flag.
     */
    public HistoryItem(int id, String path, DriveEntry entry, int syncId, String localFlag, String remoteFlag, boolean folder) {
        this.id = id;
        this.path = path;
        this.syncId = syncId;
        this.localFlag = localFlag;
        this.remoteFlag = remoteFlag;
        this.folder = folder;
        this.entry = entry;
    }

    public int getId() {
        return this.id;
    }

    public String getPath() {
        return this.path;
    }

    public DriveEntry getEntry() {
        return this.entry;
    }

    /**
     * The folder pair id is only as accurate as the value the producer supplies.
     */
    public int getSyncId() { return this.syncId; }

    public String getLocalFlag() { return this.localFlag; }

    public String getRemoteFlag() { return this.remoteFlag; }

    public boolean isFolder() { return this.folder; }

    public void setId(int id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEntry(DriveEntry entry) { this.entry = entry; }

    public void setSyncId(int syncId) { this.syncId = syncId; }

    public void setLocalFlag(String localFlag) {
        this.localFlag = localFlag;
    }

    public void setRemoteFlag(String remoteFlag) { this.remoteFlag = remoteFlag; }

    public void setFolder(boolean folder) { this.folder = folder; }
}
