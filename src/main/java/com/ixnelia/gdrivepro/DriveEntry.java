/*
 * Holds one Drive file or folder as plain fields: its id, parent id, title, folder flag, download
 * URL, modified date as text, a slash-joined path and a validity flag. DriveHelper fills these
 * fields from Drive responses. It marks the result invalid when a call cannot run or fails, so
 * callers should check isValid before they trust the other fields.
 */
package com.ixnelia.gdrivepro;

public class DriveEntry {

    private String id = null;
    private String parentId = null;
    private String title = null;
    private boolean folder = false;
    private String downloadUrl = null;
    private String modifiedDate = null;
    /**
     * False until a constructor or setValid changes it; the constructor that takes a path always
     * sets it to true.
     */
    private boolean valid = false;
    /**
     * listFilesRecursive sets this to the parent path plus "/" plus the title, e.g. "/Sync/a.txt";
     * listFolders passes null.
     */
    private String path;

    public DriveEntry() {
    }

    public DriveEntry(String id, String parentId, String title, boolean folder, String downloadUrl, String modifiedDate, String path) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.folder = folder;
        this.downloadUrl = downloadUrl;
        this.modifiedDate = modifiedDate;
        this.path = path;
        this.valid = true;
    }

    /**
     * Unlike the path constructor, this one leaves path null and takes the validity flag from the
     * caller.
     */
    public DriveEntry(String id, String parentId, String title, boolean folder, String downloadUrl, String modifiedDate, boolean valid) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.folder = folder;
        this.downloadUrl = downloadUrl;
        this.modifiedDate = modifiedDate;
        this.valid = valid;
    }

    /**
     * Leaves the ids, URL and date null and valid false.
     */
    public DriveEntry(String title, boolean folder) {
        this.title = title;
        this.folder = folder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public String getTitle() {
        return title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getPath() {
        return path;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return this.parentId;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isFolder() {
        return this.folder;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }
}
