/*
 * Static fields hold process-wide state shared by the app's components: sync progress counters,
 * the account name, the Drive service and the Drive listing cache. AddFolderActivity both reads
 * and fills that cache. Nothing is set up in onCreate beyond the default.
 */
package com.ixnelia.gdrivepro;

import android.app.Application;

import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonApp extends Application {
	
	public static int syncStep = -1;

	public static int syncFolderId = -1;

	public static String accountName = null;

	public static String syncFileName = null;

	public static boolean syncUploading = true;
	
	public static int syncNumber = 0;
	public static int syncTotal = 0;
	
	// cached Drive entries, keyed by folder id
	public static HashMap<String, List<DriveEntry>> folderCache = new HashMap<>();
	
	public static SyncConfig selectedFolder;
	
	public static List<HistoryItem> syncTasks = new ArrayList<>();
	
	public static Drive driveService;
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
}
