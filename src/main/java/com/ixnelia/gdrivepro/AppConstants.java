/*
 * Defines the string keys, status codes, MIME types and numeric settings used across the app as
 * compile-time constants, plus two helpers that ask the platform Environment class about external
 * storage on every call and cache nothing.
 */
package com.ixnelia.gdrivepro;

import android.os.Environment;

/**
 * Package-private, so only classes in com.ixnelia.gdrivepro can reference these constants.
 */
class AppConstants {

	public static final String EXTRA_REMOTE_ID = "REMOTE_ID";

	public static final String ID_KEY = "ID";

	// local folder
	public static final String EXTRA_LOCAL_FOLDER = "LOCAL_FOLDER";

	// remote folder
	public static final String EXTRA_REMOTE_FOLDER = "REMOTE_FOLDER";

	public static final String NETWORK_FLAG = "NETWORK";

	public static final String RESULT_SUCCESS = "RESULT_SUCC";
	public static final String RESULT_FAIL = "RESULT_FAIL";

	// Cloud Constants
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String API_SECRET = "YOUR_API_SECRET";

	public static final String ACCESS_SECRET = "YOUR_ACCESS_SECRET";

	public static final String SYNC_ACTION = "com.yottamobile.appsync.action";

	/**
	 * Returns true only for the MEDIA_MOUNTED state. A card mounted read-only reports
	 * MEDIA_MOUNTED_READ_ONLY and yields false, as do removed or unmounted states. Calling equals
	 * on the constant keeps a null state from throwing.
	 */
	public static boolean isSdCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Returns the external storage root path without checking its state, so a path comes back even
	 * when storage is unmounted; pair it with isSdCardMounted before reading or writing.
	 */
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	
	public static final String LOG_TAG = "GDriveSync";
	public static final String APP_PACKAGE = "com.ixnelia.gdrivepro";
	
	public static final String PREF_NAME = "gdrivesync";
	
	public static final String PREF_CLOUD_KEY = "cloud_key";
	public static final String PREF_CLOUD_SECRET = "cloud_secret";

	public static final String PREF_ACCOUNT = "account";
	public static final String PREF_AUTHENTICATED = "authenticated";
	
	public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
	public static final String MIME_OCTET_STREAM = "application/octet-stream";
	
	// Upload is value 1 and Sync Down is value 2
	public static final int SYNC_DIRECTION_UP = 1;
	public static final int SYNC_DIRECTION_DOWN = 2;
	
	/**
	 * 512 KiB, because 1024 * 512 = 524288 bytes, evaluated at compile time as an int.
	 */
	public static final int BUFFER_SIZE = 1024 * 512;
	
	/**
	 * These lowercase keys are separate from the uppercase values of EXTRA_LOCAL_FOLDER and
	 * EXTRA_REMOTE_FOLDER, so a value stored under "local" is not found under "LOCAL_FOLDER";
	 * sender and receiver must use the same constant.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_LOCAL = "local";
	public static final String EXTRA_REMOTE = "remote";
	public static final String EXTRA_PKG = "pkg";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_PATH = "path";
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_NETWORK = "network";
	public static final String EXTRA_FLAG = "flag";
	public static final String EXTRA_SYNC_FLAG = "syncflag";


	
	public static final String SYNC_PATH_LOST = "SYNC_PATH_LOST";
	public static final String SYNC_DISABLED = "SYNC_DISABLED";
	public static final String CLOUD_DISCONNECTED = "CLOUD_DISCONNECTED";
	public static final String NETWORK_NA = "NETWORK_NA";
	public static final String CLOUD_EMPTY = "CLOUD_EMPTY";
	public static final String CLOUD_OPER_ERR = "CLOUD_OPER_ERR";
	public static final String SYNC_CONFLICT = "SYNC_CONFLICT";
	public static final String REVISION_LOST = "REVISION_LOST";
	public static final String SYNC_UPDATE = "SYNC_UPDATE";
	public static final String SDCARD_NA = "SDCARD_NA";
	public static final String LOCAL_NA = "LOCAL_NA";
	
	
	public static final String MARKET_DETAILS_URL = "https://market.android.com/details?id=";
	
	// Sync Intent constants
		public static final String INTENT_RUNNING = "INTENT_RUNNING";
	public static final String INTENT_STEP = "INTENT_STEP";
	public static final String INTENT_FOLDER_ID = "INTENT_FOLDER_ID";
	public static final String INTENT_NAME = "INTENT_NAME";
	public static final String INTENT_UPLOAD = "INTENT_UPLOAD";
	public static final String INTENT_NUMBER = "INTENT_NUMBER";
	public static final String INTENT_TOTAL = "INTENT_TOTAL";
	public static final String INTENT_RESULT = "INTENT_RESULT";

}
