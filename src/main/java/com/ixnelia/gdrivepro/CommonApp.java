package com.ixnelia.gdrivepro;

import android.app.Application;

import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonApp extends Application {
	
	public static int selectedSourceIndex = -1;

	public static int selectedDestIndex = -1;

	public static String accountName = null;

	public static String selectedFolderName = null;

	public static boolean autoSyncEnabled = true;
	
	/**
	 * Counters shared through static fields; they are not synchronized here.
	 */
	public static int runningTaskCount = 0;
	public static int finishedTaskCount = 0;
	
	// cached Drive entries, keyed by folder id
	public static HashMap<String, List<DriveEntry>> folderCache = new HashMap<>();
	
	public static SyncConfig syncEngine;
	
	public static List<HistoryItem> syncTasks = new ArrayList<>();
	
	public static Drive driveService;
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
}
