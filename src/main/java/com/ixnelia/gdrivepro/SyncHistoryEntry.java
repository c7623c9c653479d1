package com.ixnelia.gdrivepro;

/**
 * One row of table history, the log of a folder pair's last sync: the item's remote path, whether
 * it went through (result above 0) and its direction (0 upload, 1 download).
 */
public class SyncHistoryEntry {

	private int id;
	private String localFolder;
	private String remoteFolder;
	private int result;
	private int direction;

	public SyncHistoryEntry(int id, String localFolder, String remoteFolder,
			int result, int direction) {
		this.id = id;
		this.localFolder = localFolder;
		this.remoteFolder = remoteFolder;
		this.result = result;
		this.direction = direction;
	}

	public String getPath() {
		return remoteFolder;
	}

	public int getResult() {
		return result;
	}

	public int getDirection() {
		return direction;
	}
}
