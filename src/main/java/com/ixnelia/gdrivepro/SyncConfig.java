package com.ixnelia.gdrivepro;

/**
 * One folder pair, a row of table folders: the local folder, the Drive folder path and id, and
 * the sync type (0 two-way asking on conflict, 1 two-way local wins, 2 two-way Drive wins,
 * 3 disabled, 4 upload only, 5 download only). The status text starts as the last sync time and
 * shows the running step while a sync runs.
 */
public class SyncConfig {

	private int id;
	private int syncType;
	private boolean running;
	private int syncResult;
	private String localPath;
	private String remotePath;
	private String rootId;
	private String statusText;

	public SyncConfig(int id, String syncTime, int syncFlag, boolean running,
			int syncResult, String localPath, String remotePath, String rootId) {
		this.id = id;
		this.statusText = syncTime;
		this.syncType = syncFlag;
		this.running = running;
		this.syncResult = syncResult;
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.rootId = rootId;
	}

	public int getId() {
		return id;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public String getRootId() {
		return rootId;
	}

	public int getSyncType() {
		return syncType;
	}

	public boolean isRunning() {
		return running;
	}

	public void setSyncing(boolean running) {
		this.running = running;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatus(String statusText) {
		this.statusText = statusText;
	}
}
