package com.ixnelia.gdrivepro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.ixnelia.gdrive.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The Class SyncupService is responsible for syncing folder and files up to the
 * cloud storage services
 */
public class SyncupService extends IntentService {

	/** The local path. */
	private String localPath;

	/** The sync name. */
	private String syncName;

	/** The item lists used during a sync. */
	private List<HistoryItem> localItems, remoteItems, remoteSnapshot, dbItems,
			toUpload, toDownload;

	/** The id map. */
	private HashMap<String, String> idMap;

	/** The cloud sync. */
	DriveHelper cloudSync;

	/** The prefs. */
	SharedPreferences prefs;

	/** The notification manager. */
	NotificationManager notificationManager;

	/** The date format. */
	SimpleDateFormat dateFormat;

	/** The account name. */
	static String accountName;

	/** The authenticated. */
	static boolean authenticated;

	/** The sync config. */
	private SyncConfig syncConfig;

	/** The sync db. */
	private SyncDatabaseHelper syncDb;

	/** The sync id. */
	private int syncId;

	/** The sync type. */
	private int syncType;

	/** The sync flag. */
	private int syncFlag;

	/** The total. */
	private int total = 0;

	/** The count. */
	private int count = 0;

	/** The root id. */
	String rootId = "";

	/**
	 * Instantiates a new syncup service.
	 */
	public SyncupService() {
		// The item lists and id map are built once per service instance; onHandleIntent clears
		// them before each scan, since IntentService reuses the instance for queued intents.
		super("SyncupService");
		localItems = new ArrayList<HistoryItem>();
		remoteItems = new ArrayList<HistoryItem>();
		remoteSnapshot = new ArrayList<HistoryItem>();
		dbItems = new ArrayList<HistoryItem>();
		toUpload = new ArrayList<HistoryItem>();
		toDownload = new ArrayList<HistoryItem>();
		idMap = new HashMap<String, String>();
	}

	/**
	 * Builds the Drive service API
	 * 
	 * @param credential
	 *            the credential
	 * @return the drive
	 */
	private Drive buildDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				JacksonFactory.getDefaultInstance(), credential).setApplicationName(
				"GDriveSync").setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Search for a file item from the list given the relative path
	 * 
	 * @param list
	 *            the list
	 * @param p
	 *            the relative path
	 * @return the historyItem
	 */
	private HistoryItem findItemByName(List<HistoryItem> list, String p) {
		// Paths are compared without regard to case, so two local items differing only in case
		// match the first one found; null when nothing matches.
		HistoryItem item = null;
		for (HistoryItem h : list) {
			if (h.getPath().equalsIgnoreCase(p)) {
				item = h;
				break;
			}
		}
		return item;
	}

	/**
	 * Sets the current executing sync error code
	 * 
	 * @param error
	 *            the new error
	 */
	private void showError(int error) {
		String errorString = "";
		boolean showMsg = true;
		boolean notificationEnabled = prefs.getBoolean("enable_notify", false);
		switch (error) {
		case -1:
			errorString = getString(R.string.err_na);
			break;
		case 0:
			errorString = getString(R.string.err_na);
			break;
		case 1:
			errorString = getString(R.string.err_network);
			break;
		case 3:
			errorString = getString(R.string.err_conflict);
			break;
		case 4:
			errorString = getString(R.string.err_revision);
			break;
		case 5:
			errorString = getString(R.string.err_success);
			showMsg = false;
			break;
		case 7:
			errorString = getString(R.string.err_sdcard);
			break;
		case 8:
			errorString = getString(R.string.err_disabled);
			break;
		case 9:
			errorString = getString(R.string.err_pathlost);
			break;
		case 10:
			errorString = getString(R.string.err_dropbox);
			break;
		default:
			break;
		}
		// The code is stored as the folder's result even when no notification is shown, including
		// code 5, which marks success and stays silent.
		syncDb.setFolderResult(syncId, error);
		if (showMsg && notificationEnabled) {
			showNotification(this, errorString, syncName);
		}
	}

	/**
	 * Shows the current executing sync step in a notification
	 * 
	 * @param step
	 *            the step
	 * @param id
	 *            the id
	 * @param f
	 *            the file name
	 * @param upload
	 *            the upload
	 */
	private void reportStep(int step, int id, String f, boolean upload) {
		// Steps 100, 999 and 1000 hide the sync notification instead of replacing it; any unlisted
		// step shows an empty message.
		boolean isVisible = true;
		String msg = "";
		switch (step) {
		case 0:
			msg = getString(R.string.step_99);
			break;
		case 1:
			msg = getString(R.string.step_1);
			break;
		case 2:
			msg = getString(R.string.step_2);
			break;
		case 3:
			msg = getString(R.string.step_3);
			break;
		case 4:
			msg = getString(R.string.step_4);
			break;
		case 5:
			msg = getString(R.string.step_5);
			break;
		case 6:
			msg = getString(R.string.step_6);
			break;
		case 10:
			if (upload) {
				msg = String.format(getString(R.string.step_upload), f);
			} else {
				msg = String.format(getString(R.string.step_download), f);
			}
			break;
		case 100:
			isVisible = false;
			break;
		case 999:
			isVisible = false;
			break;
		case 1000:
			isVisible = false;
			break;
		default:
			break;
		}
		// With notifications disabled, neither showing nor cancelling happens, so an earlier
		// notification stays until dismissed.
		if (prefs.getBoolean("enable_notify", false)) {
			if (isVisible) {
				showSyncNotification(msg);
			} else {
				cancelNotification();
			}
		}
	}

	/**
	 * Broadcast current sync step to the main UI
	 * 
	 * @param step
	 *            the step
	 * @param filename
	 *            the filename
	 */
	private void broadcastUploadStep(int step, String filename) {
		// Always flagged as upload, so the notification text for step 10 uses the upload wording.
		Intent intent = new Intent();
		intent.putExtra(AppConstants.EXTRA_ID, syncId);
		intent.putExtra(AppConstants.INTENT_STEP, step);
		intent.putExtra(AppConstants.EXTRA_FLAG, filename);
		intent.putExtra(AppConstants.INTENT_UPLOAD, true);
		intent.setAction(AppConstants.SYNC_UPDATE);
		sendBroadcast(intent);
		reportStep(step, syncId, filename, true);
	}

	/**
	 * Broadcast current file upload or download steps to the main UI
	 * 
	 * @param step
	 *            the step
	 * @param filename
	 *            the filename
	 * @param isUploading
	 *            the is upload
	 * @param count
	 *            the count
	 * @param total
	 *            the total
	 */
	private void broadcastStepProgress(int step, String filename,
			boolean isUploading, int count, int total) {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.EXTRA_ID, syncId);
		intent.putExtra(AppConstants.INTENT_STEP, step);
		intent.putExtra(AppConstants.INTENT_NUMBER, count);
		intent.putExtra(AppConstants.INTENT_TOTAL, total);
		intent.putExtra(AppConstants.EXTRA_FLAG, filename);
		intent.putExtra(AppConstants.INTENT_UPLOAD, isUploading);
		intent.setAction(AppConstants.SYNC_UPDATE);
		sendBroadcast(intent);
		reportStep(step, syncId, filename, isUploading);
	}

	/**
	 * Show notification.
	 * 
	 * @param ctx
	 *            the ctx
	 * @param message
	 *            the message
	 * @param title
	 *            the title
	 */
	private static void showNotification(Context ctx, String message,
			String title) {
		// Uses notification id 1, the same as showSyncNotification, so a result message replaces
		// the progress message.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx);
		mBuilder.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon).setTicker(title)
				.setContentTitle(title).setContentText(message)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setContentIntent(contentIntent).setContentInfo("Info");
		NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, mBuilder.build());
	}

	/**
	 * Scan the mirrored matching local folder for the current executing sync
	 * 
	 * @param folderPath
	 *            the folder path
	 * @param syncId
	 *            the sync id
	 */
	private void scanLocalFiles(String folderPath, int syncId) {
		// Walks the tree depth first, adding each folder before its contents; that order lets
		// uploadAll create a parent folder before its children need its id.
		File root = new File(folderPath);
		if (root.exists()) {
			File[] children = root.listFiles();
			// listFiles returns null for unreadable folders or I/O errors; such a folder is
			// skipped with its contents.
			if (children == null) {
				return;
			}
			for (File file : children) {
				boolean isFolder = file.isDirectory();
				String path = file.getAbsolutePath();
				// No checksum is computed, so change detection relies on the modification time
				// kept as the local flag.
				HistoryItem fi = new HistoryItem(0, path, null, syncId, String
						.valueOf(file.lastModified()), "", isFolder);
				localItems.add(fi);
				if (isFolder) {
					scanLocalFiles(path, syncId);
				}
			}
		}
	}

	/**
	 * Make sure that drive service API has been created successfully
	 * 
	 * @return true, if successful
	 */
	private boolean ensureDriveService() {
		// The Drive service is cached in CommonApp and reused across syncs; it is built only once
		// an account name is known.
		if (CommonApp.driveService == null) {
			if (accountName != null && accountName.length() > 0) {
				GoogleAccountCredential credential =
		                GoogleAccountCredential.usingOAuth2(this,
		                        Arrays.asList("https://www.googleapis.com/auth/drive"));
		        // set the selected account:
				credential.setSelectedAccountName(accountName);
				CommonApp.driveService = buildDriveService(credential);
			}
		}
		return CommonApp.driveService != null;
	}

	/**
	 * Search a file item from the list given absolute path in local machine
	 * 
	 * @param list
	 *            the list
	 * @param p
	 *            the absolute path
	 * @return the historyItem
	 */
	private HistoryItem findItemByTitle(List<HistoryItem> list, String p) {
		// Items without a Drive entry are skipped, so this matches only remote or already synced
		// items by remote path, ignoring case.
		HistoryItem item = null;
		for (HistoryItem h : list) {
			DriveEntry d = h.getEntry();
			if (d != null) {
				if (d.getPath().equalsIgnoreCase(p)) {
					item = h;
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Broadcast local machine unavailable
	 */
	private void broadcastLocalNotAvailable() {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.EXTRA_ID, syncId);
		intent.putExtra(AppConstants.EXTRA_NAME, localPath);
		intent.setAction(AppConstants.LOCAL_NA);
		sendBroadcast(intent);
	}

	/**
	 * Make local directories in local machine.
	 * 
	 * @param path
	 *            the path
	 * @return true, if successful
	 */
	private boolean makeDirs(String path) {
		File file = new File(path);
		boolean cr = false;
		// Returns false both when creation fails and when the folder already exists.
		if (!file.exists()) {
			cr = file.mkdirs();
		}
		return cr;
	}

	/**
	 * Download a list of files from the cloud storage to local machine
	 * 
	 * @param list
	 *            the list
	 * @return true, if successful
	 */
	private boolean downloadAll(List<HistoryItem> list) {
		// Each item's remote path has the leading sync name removed to form the path below the
		// local folder, e.g. sync name "Docs" and remote "Docs/a/b.txt" give localPath + "/a/b.txt".
		broadcastUploadStep(99, "");
		String remotePath = "";
		String localFile = "";
		String fileName = "";
		String entryId = "";
		for (HistoryItem t : list) {
			boolean result = false;
			String ts = "";
			// download file
			count++;
			remotePath = t.getEntry().getPath();
			fileName = remotePath.substring(syncName.length());
			localFile = localPath + fileName;
			entryId = t.getEntry().getId();
			broadcastStepProgress(10, remotePath, false, count, total);
			// Remote names containing ".." or similar could resolve outside the mirror folder;
			// such items are logged as failed and never written.
			if (!isInsideLocalPath(localFile)) {
				syncDb.insertHistory(fileName, remotePath, syncId, false, 1);
				continue;
			}
			HistoryItem dbItem = findItemByTitle(dbItems, remotePath);
			// The snapshot copy supplies the entry saved in history; the working remote list may
			// already have had this item removed.
			HistoryItem remoteItem = findItemByTitle(remoteSnapshot, remotePath);
			if (t.isFolder()) {
				File file = new File(localFile);
				if (!file.exists()) {
					file.mkdirs();
				}
				// A folder that exists after this step counts as done.
				if (file.isDirectory()) {
					result = true;
					ts = fileTimestamp(localFile);
				}
			} else {
				// download file
				File lf = new File(localFile);
				File file = new File(lf.getAbsolutePath());
				if (!file.exists()) {
					file.mkdirs();
				}
				if (lf.exists()) {
					lf.delete();
				}
				boolean fileResult = cloudSync.downloadFile(entryId, localFile);
				if (fileResult) {
					result = true;
					ts = fileTimestamp(localFile);
				}
			}
			// remoteItem is looked up by remote path in the snapshot; an item absent from it would
			// make this dereference fail.
			if (result) {
				remoteItem.setPath(localFile);
				remoteItem.setLocalFlag(ts);
				if (dbItem != null) {
					remoteItem.setId(dbItem.getId());
					syncDb.updatePath(remoteItem);
				} else {
					syncDb.insertPath(remoteItem);
				}
			}
			syncDb.insertHistory(fileName, remotePath, syncId, result, 1);
		}
		// refresh the stored timestamps of the db items
		List<HistoryItem> storedItems = syncDb.getPathsForFolder(syncId);
		if (storedItems != null) {
			for (HistoryItem item : storedItems) {
				String p = item.getPath();
				int id = item.getId();
				String t = fileTimestamp(p);
				syncDb.updatePathLocalRev(id, t);
			}
		}
		return true;
	}

	/**
	 * File timestamp.
	 * 
	 * @param path
	 *            the path
	 * @return the string
	 */
	private String fileTimestamp(String path) {
		File file = new File(path);
		return String.valueOf(file.lastModified());
	}

	/**
	 * Checks whether the given path lies within the local mirror folder.
	 * 
	 * @param path
	 *            the path
	 * @return true, if the path is the local folder or below it
	 */
	private boolean isInsideLocalPath(String path) {
		try {
			// Canonical paths resolve "." and ".." and links before comparison; any failure counts
			// as outside.
			String base = new File(localPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling such as "/sdcard/Sync2" from passing as
			// inside "/sdcard/Sync".
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks if is cloud ready.
	 * 
	 * @return true, if is cloud ready
	 */
	private boolean isCloudReady() {
		return accountName != null && authenticated;
	}

	/**
	 * Replace the remote path with local mirror folder path
	 * 
	 * @param path
	 *            the path
	 * @return the string
	 */
	private String toLocalPath(String path) {
		// Replaces only the leading sync name, which every remote path starts with.
		return localPath + path.substring(syncName.length());
	}

	/**
	 * Check if the network is available for current sync
	 * 
	 * @return true, if successful
	 */
	private boolean checkNetwork() {
		boolean result = hasActiveNetwork();
		if (result) {
			// The wifi_only preference defaults to true, so without a stored choice a mobile-only
			// connection stops the sync.
			boolean wifiSync = prefs.getBoolean("wifi_only", true);
			boolean wifiOnly = false;
			if (wifiSync) {
				if (isWifiConnected() && wifiSync) {
					wifiOnly = true;
				} else {
					wifiOnly = false;
				}
			} else {
				wifiOnly = true;
			}
			if (!wifiOnly) {
				result = false;
				Intent intent = new Intent();
				intent.putExtra(AppConstants.EXTRA_NETWORK, true);
				intent.setAction(AppConstants.NETWORK_NA);
				sendBroadcast(intent);
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra(AppConstants.EXTRA_NETWORK, false);
			intent.setAction(AppConstants.NETWORK_NA);
			sendBroadcast(intent);
		}
		return result;
	}

	/**
	 * Returns the path unchanged.
	 * 
	 * @param path
	 *            the path
	 * @return the string
	 */
	private String normalizePath(String path) {
		return path;
	}

	/**
	 * Checks if is wifi connected.
	 * 
	 * @return true, if is wifi connected
	 */
	private boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo may return null on devices without wifi, which would throw here.
		return mWifi.isConnected();
	}

	/**
	 * Gets the parent path.
	 * 
	 * @param path
	 *            the path
	 * @return the parent path
	 */
	private String parentPath(String path) {
		String parentPath = path;
		// Splits on "/" only; a path without a slash has an empty parent.
		int pos = parentPath.lastIndexOf("/");
		if (pos > -1) {
			parentPath = parentPath.substring(0, pos);
		} else {
			parentPath = "";
		}
		return parentPath;
	}

	/**
	 * Checks for active network.
	 * 
	 * @return true, if successful
	 */
	private boolean hasActiveNetwork() {
		// check network connection
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null ? activeNetworkInfo.isAvailable()
				: false;
	}

	/**
	 * Cancel the current notification
	 */
	private void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	/**
	 * Record remote folder IDs
	 */
	private void recordRemoteFolderIds() {
		for (HistoryItem item : remoteItems) {
			if (item.isFolder()) {
				// Keys are local paths so uploadAll can look up a parent folder id from a local
				// parent path; an id already present is kept.
				String path = toLocalPath(item.getPath());
				String itemId = idMap.get(path);
				if (itemId == null) {
					idMap.put(path, item.getEntry().getId());
				}
			}
		}
	}

	/**
	 * Show notification when sync is started
	 * 
	 * @param message
	 *            the message
	 */
	public void showSyncNotification(String message) {
		// Shares notification id 1 with the result notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		mBuilder.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.icon)
				.setTicker(getString(R.string.app_name))
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setContentIntent(contentIntent).setContentInfo("Info");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, mBuilder.build());
	}

	/**
	 * Upload all local files/directories to cloud storage using the parameter
	 * for local mirror folder paths
	 * 
	 * @param list
	 *            the list
	 * @return always false
	 */
	public boolean uploadAll(List<HistoryItem> list) {
		String remotePath = "";
		String parentPath = "";
		// The mirror folder itself maps to the remote root id so top level items find a parent.
		idMap.put(localPath, rootId);
		broadcastUploadStep(99, "");
		for (HistoryItem t : list) {
			count++;
			// Shadows the field; this.localPath is the mirror root, this local is the item's path.
			String localPath = t.getPath();
			// E.g. root "/sdcard/Sync", sync name "Docs" and item "/sdcard/Sync/a/b.txt" give
			// remote path "Docs/a/b.txt".
			remotePath = syncName + localPath.replace(this.localPath, "");
			parentPath = parentPath(localPath);
			File localFile = new File(localPath);
			String fileName = localFile.getName();
			String parentEntryId = idMap.get(parentPath);
			HistoryItem dbItem = findItemByName(dbItems, localPath);
			broadcastStepProgress(10, remotePath, true, count, total);
			// exception: parent id not found, but should not happen
			if (parentEntryId == null) {
				syncDb.insertHistory(fileName, remotePath, syncId, false, 0);
				continue;
			}
			// if folder
			DriveEntry entry = null;
			if (t.isFolder()) {
				String flag = fileTimestamp(localPath);
				HistoryItem remoteItem = findItemByTitle(remoteSnapshot,
						remotePath);
				// An existing remote folder is reused rather than duplicated.
				if (remoteItem != null) {
					entry = remoteItem.getEntry();
					entry.setValid(true);
					entry.setPath(remotePath);
					t.setLocalFlag(flag);
					t.setRemoteFlag(entry.getModifiedDate());
					t.setEntry(entry);
				} else {
					entry = cloudSync.createFolder(parentEntryId, fileName);
					entry.setPath(remotePath);
					t.setLocalFlag(flag);
					t.setRemoteFlag(entry.getModifiedDate());
					t.setEntry(entry);
					if (idMap.get(localPath) == null) {
						idMap.put(localPath, entry.getId());
					}
				}
			} else {
				// if file
				// check remoteItems, if file exists, update, else create
				HistoryItem remoteItem = findItemByTitle(remoteSnapshot,
						remotePath);
				// A file found remotely is updated in its existing parent, otherwise it is
				// uploaded under the parent from idMap.
				if (remoteItem != null) {
					entry = cloudSync.updateFile(remoteItem.getEntry().getParentId(),
							remoteItem.getEntry().getId(), localPath, fileName);
				} else {
					entry = cloudSync.uploadFile(parentEntryId, localPath,
							fileName);
				}
				entry.setPath(remotePath);
				String flag = fileTimestamp(localPath);
				t.setLocalFlag(flag);
				t.setRemoteFlag(entry.getModifiedDate());
				t.setEntry(entry);
			}
			// Only successful transfers reach history; failures are still logged below.
			if (entry.isValid()) {
				if (dbItem == null) {
					syncDb.insertPath(t);
				} else {
					t.setId(dbItem.getId());
					syncDb.updatePath(t);
				}
			}
			syncDb.insertHistory(fileName, remotePath, syncId, entry.isValid(), 0);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String nowDate;
		// The id defaults to -1, which yields no config and ends with a path lost error.
		syncId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
		syncName = intent.getStringExtra(AppConstants.EXTRA_NAME);
		syncFlag = intent.getIntExtra(AppConstants.EXTRA_SYNC_FLAG, -1);
		broadcastUploadStep(0, "");
		syncDb = new SyncDatabaseHelper(this);
		syncConfig = syncDb.getFolder(syncId);
		if (syncConfig == null) {
			showError(9);
			// error and exit
			Intent broadcast = new Intent().setAction(AppConstants.SYNC_PATH_LOST);
			sendBroadcast(broadcast);
			broadcastUploadStep(999, "");
			return;
		}
		rootId = syncConfig.getRootId();
		localPath = syncConfig.getLocalPath();
		syncType = syncConfig.getSyncType();
		if (syncType == 3) {
			showError(8);
			Intent broadcast = new Intent().setAction(AppConstants.SYNC_DISABLED);
			sendBroadcast(broadcast);
			broadcastUploadStep(999, "");
			return;
		}
		// Clears this folder's sync log (table history), so that it shows only this sync; the
		// per-file state that the comparison reads (table paths) stays.
		syncDb.deleteHistoryForFolder(syncId);
		accountName = prefs.getString(AppConstants.PREF_ACCOUNT, null);
		authenticated = prefs.getBoolean(AppConstants.PREF_AUTHENTICATED, false);
		cloudSync = new DriveHelper(SyncupService.this);
		// check local path
		broadcastUploadStep(1, "");
		File localPathFile = new File(localPath);
		if (!localPathFile.exists()) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(7);
			broadcastLocalNotAvailable();
			broadcastUploadStep(999, "");
			return;
		}
		if (!AppConstants.isSdCardMounted()) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(7);
			Intent broadcast = new Intent().setAction(AppConstants.SDCARD_NA);
			sendBroadcast(broadcast);
			broadcastUploadStep(999, "");
			return;
		}
		// check remote path
		if (!isCloudReady()) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(0);
			Intent broadcast = new Intent().setAction(AppConstants.CLOUD_DISCONNECTED);
			sendBroadcast(broadcast);
			broadcastUploadStep(999, "");
			return;
		}
		// prepare to sync
		if (!ensureDriveService()) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(0);
			Intent broadcast = new Intent().setAction(AppConstants.CLOUD_DISCONNECTED);
			sendBroadcast(broadcast);
			broadcastUploadStep(999, "");
			return;
		}
		// confirm services been initialized
		if (!isCloudReady()) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(10);
			Intent broadcast = new Intent().setAction(AppConstants.CLOUD_DISCONNECTED);
			sendBroadcast(broadcast);
			broadcastUploadStep(999, "");
			return;
		}
		// check network connectivity before starting sync
		broadcastUploadStep(2, "");
		if (!checkNetwork()) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(1);
			broadcastUploadStep(999, "");
			return;
		}
		// Clearing here matters because the instance and its lists persist between queued intents.
		localItems.clear();
		remoteItems.clear();
		dbItems.clear();
		remoteSnapshot.clear();
		toUpload.clear();
		toDownload.clear();
		idMap.clear();
		count = 0;
		// syncTasks is shared through CommonApp, so conflicts from another sync are dropped here.
		CommonApp.syncTasks.clear();
		broadcastUploadStep(3, "");
		// ###### scan local files ######
		scanLocalFiles(localPath, syncId);
		broadcastUploadStep(4, "");
		// ###### scan remote files ######
		idMap.put(localPath, rootId);
		remoteItems = cloudSync.listFilesRecursive(remoteItems, rootId, syncName, syncId);
		// The snapshot keeps every remote item, while remoteItems is trimmed during comparison
		// below.
		remoteSnapshot.addAll(remoteItems);
		recordRemoteFolderIds();
		int localSize = localItems.size();
		int remoteSize = remoteItems.size();
		broadcastUploadStep(5, "");
		dbItems = syncDb.getPathsForFolder(syncId);
		// no sync history yet, but the remote folder contains data
		if (dbItems.size() < 1 && remoteSize > 0) {
			switch (syncType) {
			case 4:
				// upload only
				showError(5);
				total = localItems.size();
				uploadAll(localItems);
				broadcastUploadStep(100, "");
				return;
			case 5:
				// download only
				showError(5);
				total = remoteItems.size();
				downloadAll(remoteItems);
				broadcastUploadStep(100, "");
				return;
			default:
				// revision lost error
				switch (syncFlag) {
				case 4:
				case 9:
					// upload
					showError(5);
					total = localItems.size();
					uploadAll(localItems);
					broadcastUploadStep(100, "");
					return;
				case 5:
				case 10:
					// download
					showError(5);
					total = remoteItems.size();
					downloadAll(remoteItems);
					broadcastUploadStep(100, "");
					return;
				default:
					nowDate = dateFormat.format(new Date());
					syncDb.setFolderSyncTime(syncId, nowDate);
					showError(4);
					Intent broadcast = new Intent();
					broadcast.putExtra(AppConstants.EXTRA_ID, syncId);
					broadcast.putExtra(AppConstants.EXTRA_NAME, syncName);
					broadcast.setAction(AppConstants.REVISION_LOST);
					sendBroadcast(broadcast);
					broadcastUploadStep(999, "");
					return;
				}
			}
		}
		// upload all if remote folder does not contain data, unless download only
		// download all if local folder does not contain data, unless upload only
		if (localSize > 0 && remoteSize < 1 && syncType != 5) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(5);
			total = localItems.size();
			uploadAll(localItems);
			broadcastUploadStep(100, "");
			return;
		}
		if (remoteSize > 0 && localSize < 1 && syncType != 4) {
			nowDate = dateFormat.format(new Date());
			syncDb.setFolderSyncTime(syncId, nowDate);
			showError(5);
			total = remoteItems.size();
			downloadAll(remoteItems);
			broadcastUploadStep(100, "");
			return;
		}
		broadcastUploadStep(6, "");
		// ###### compare names on all clients ######
		for (HistoryItem item : dbItems) {
			String dbPath = item.getPath();
			// History stores local paths; the remote path is rebuilt from them the same way as in
			// uploadAll.
			String remotePath = syncName + dbPath.replace(localPath, "");
			HistoryItem localItem = findItemByName(localItems, dbPath);
			HistoryItem remoteItem = findItemByTitle(remoteItems, remotePath);
			// remove db entry, as it is not available both locally and on cloud
			boolean bothNa = false;
			if (localItem == null && remoteItem == null) {
				// both location does not contain the item
				bothNa = true;
			}
			// An item gone from both sides is only removed from history.
			if (bothNa) {
				syncDb.deletePath(item.getId());
				if (localItem != null) {
					localItems.remove(localItem);
				}
				if (remoteItem != null) {
					remoteItems.remove(remoteItem);
				}
				continue;
			}
			// Missing on one side puts the history item in the list for the other direction.
			if (localItem == null) {
				// local item not found, add to download
				toDownload.add(item);
			}
			if (remoteItem == null) {
				// remote item not found, add to upload
				toUpload.add(item);
			}
			if (localItem != null && remoteItem != null) {
				// both available, compare the stored flags with the current ones
				boolean localChanged = false;
				boolean remoteChanged = false;
				// Folder time changes are ignored locally, since adding a child alters a folder's
				// time.
				if (!item.getLocalFlag().equalsIgnoreCase(localItem.getLocalFlag())
						&& !localItem.isFolder()) {
					localChanged = true;
				}
				if (!item.getRemoteFlag().equalsIgnoreCase(remoteItem.getRemoteFlag())) {
					remoteChanged = true;
				}
				// Changes on both sides become conflicts held in syncTasks and resolved below by
				// sync type and flag.
				if (localChanged && remoteChanged) {
					CommonApp.syncTasks.add(item);
				} else if (localChanged) {
					toUpload.add(item);
				} else if (remoteChanged) {
					toDownload.add(item);
				}
			}
			// Matched items are removed so that the loops below see only items new on one side.
			if (localItem != null) {
				localItems.remove(localItem);
			}
			if (remoteItem != null) {
				remoteItems.remove(remoteItem);
			}
		}
		// add the remaining items
		for (HistoryItem item : localItems) {
			// The remote path is built from the local one as in uploadAll.
			String path = syncName + normalizePath(item.getPath()).replace(localPath, "");
			// An item on both sides is then only uploaded, unless the pair only downloads.
			HistoryItem remoteItem = findItemByTitle(remoteItems, path);
			toUpload.add(item);
			if (remoteItem != null && syncType != 5) {
				remoteItems.remove(remoteItem);
			}
		}
		for (HistoryItem item : remoteItems) {
			toDownload.add(item);
		}
		// count the items to process
		switch (syncType) {
		case 0:
			// The inner switch has no lasting effect: total is always reset just after it.
			switch (syncFlag) {
			case 1:
			case 2:
				total = toUpload.size() + toDownload.size()
						+ CommonApp.syncTasks.size();
				break;
			default:
				break;
			}
			total = toUpload.size() + toDownload.size();
			break;
		case 1:
		case 2:
			total = toUpload.size() + toDownload.size()
					+ CommonApp.syncTasks.size();
			break;
		case 4:
			total = toUpload.size() + CommonApp.syncTasks.size();
			break;
		case 5:
			total = toDownload.size() + CommonApp.syncTasks.size();
			break;
		default:
			break;
		}
		// upload first, then download
		if (toUpload.size() > 0 && syncType != 5) {
			uploadAll(toUpload);
		}
		if (toDownload.size() > 0 && syncType != 4) {
			downloadAll(toDownload);
		}
		if (CommonApp.syncTasks.size() > 0) {
			// Sync type 0 resolves conflicts from the sync flag, 1 means upload, 2 download;
			// otherwise the user is told.
			switch (syncType) {
			case 0:
				switch (syncFlag) {
				case 1:
					uploadAll(CommonApp.syncTasks);
					nowDate = dateFormat.format(new Date());
					syncDb.setFolderSyncTime(syncId, nowDate);
					showError(5);
					broadcastUploadStep(100, "");
					return;
				case 2:
					downloadAll(CommonApp.syncTasks);
					nowDate = dateFormat.format(new Date());
					syncDb.setFolderSyncTime(syncId, nowDate);
					showError(5);
					broadcastUploadStep(100, "");
					return;
				default:
					// The conflict path returns without step 100, so the notification stays until
					// the user acts.
					showError(3);
					Intent broadcast = new Intent();
					broadcast.putExtra(AppConstants.EXTRA_ID, syncId);
					broadcast.putExtra(AppConstants.EXTRA_NAME, syncName);
					broadcast.setAction(AppConstants.SYNC_CONFLICT);
					sendBroadcast(broadcast);
					return;
				}
			case 1:
			case 4:
				uploadAll(CommonApp.syncTasks);
				nowDate = dateFormat.format(new Date());
				syncDb.setFolderSyncTime(syncId, nowDate);
				showError(5);
				broadcastUploadStep(100, "");
				return;
			case 2:
			case 5:
				downloadAll(CommonApp.syncTasks);
				nowDate = dateFormat.format(new Date());
				syncDb.setFolderSyncTime(syncId, nowDate);
				showError(5);
				broadcastUploadStep(100, "");
				return;
			default:
				break;
			}
		}
		nowDate = dateFormat.format(new Date());
		syncDb.setFolderSyncTime(syncId, nowDate);
		showError(5);
		broadcastUploadStep(100, "");
	}
}
