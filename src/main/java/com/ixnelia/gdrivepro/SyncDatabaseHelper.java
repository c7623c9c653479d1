/*
 * Stores sync pairs, their per-file records and a sync log in three SQLite tables, and rebuilds
 * the schema when a version 1 database is opened. The folders table holds one row per pair, and
 * rows in paths and history carry a pair's id in c_syncpath_id, which the per-pair query and
 * delete methods filter on. Every data method opens the database through the SQLiteOpenHelper
 * getters, keeps the handle in the shared db field and usually closes it before returning, so
 * calls on one instance must not overlap. On upgrade from version 1 the old tables are exported to
 * XML, dropped and recreated, and only folders rows are read back from db_upgrade.xml at the
 * external storage root, leaving paths and history empty.
 */
package com.ixnelia.gdrivepro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * With DATABASE_VERSION 2, a database created at version 1 goes through onUpgrade(db, 1, 2) the
 * first time it is opened.
 */
public class SyncDatabaseHelper extends SQLiteOpenHelper {
	// Database Version
	private static final int DATABASE_VERSION = 2;

	/**
	 * Every table here uses _id as its primary key, and the methods that work by id match on it;
	 * in paths and history it is separate from c_syncpath_id.
	 */
	private static final String COLUMN_ID = "_id";

	static final String DB_NAME = "gdrivesync";
	static final String TABLE_FOLDERS = "folders";
	static final String TABLE_PATHS = "paths";
	static final String TABLE_HISTORY = "history";
	/**
	 * In paths and history this column holds the value callers pass as folderId, which
	 * getPathsForFolder, getHistoryForFolder and the two per-folder deletes filter on.
	 */
	static final String COL_SYNCPATH_ID = "c_syncpath_id";
	static final String COL_REMOTE_FOLDER = "c_remote_folder";
	static final String COL_LOCAL_FOLDER = "c_local_folder";
	static final String COL_APP_NAME = "c_appName";
	static final String COL_PACKAGE = "c_package";
	static final String COL_LOCAL_REV = "c_localRev";
	static final String COL_REMOVE_REV = "c_removeRev";
	static final String COL_IS_FOLDER = "c_isFolder";
	static final String COL_SYNC_FLAG = "c_syncFlag";
	static final String COL_DIRECTION = "c_direction";
	static final String COL_SYNC_TIME = "c_syncTime";
	static final String COL_SYNC_RESULT = "c_syncResult";
	static final String COL_APP_ID = "c_appid";
	static final String COL_DOWNLOAD_URL = "c_downloadurl";
	static final String COL_TITLE = "c_title";
	static final String COL_PATH = "c_path";
	static final String COL_FOLDER_ID = "c_folder_id";
	static final String COL_PARENT_ID = "c_parent_id";

	/**
	 * Filled only during the legacy import. It maps each imported app name to the row id that
	 * insert returned, which is -1 if that insert failed. A repeated app name overwrites the
	 * earlier entry.
	 */
	HashMap<String, Long> folderRowIds = new HashMap<String, Long>();

	/**
	 * Last handle opened by any method; each call replaces it, which is why two calls on the same
	 * instance must not run at once.
	 */
	private SQLiteDatabase db;

	/**
	 * A null factory selects the default cursor factory; the file named DB_NAME is only opened on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	public SyncDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Takes the database being upgraded, so the export reads the version 1 tables before onUpgrade
	 * drops them. Any IOException is rethrown as an SQLiteException, so it leaves onUpgrade
	 * instead of being swallowed.
	 */
	private void runLegacyMigration(SQLiteDatabase db) {

		LegacyDbMigrator migrator = new LegacyDbMigrator(db);
		try {
			migrator.exportToXml(DB_NAME, "db_upgrade");
		} catch (IOException e1) {
			e1.printStackTrace();
			// without the backup the upgrade stops and is rolled back, keeping the old tables
			throw new SQLiteException("backup before the upgrade failed: " + e1);
		}
	}

	/**
	 * Creates all three tables. Besides a new database, onUpgrade and recreateFolders call it
	 * right after dropping the tables, and that order matters because CREATE TABLE has no IF NOT
	 * EXISTS and would fail on an existing table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTableFoldersSql = "CREATE TABLE " + TABLE_FOLDERS
				+ " (_id INTEGER PRIMARY KEY, " + COL_PACKAGE + " TEXT, "
				+ COL_APP_NAME + " TEXT, " + COL_APP_ID + " TEXT, "
				+ COL_SYNC_TIME + " TEXT, " + COL_SYNC_RESULT + " INTEGER,"
				+ COL_SYNC_FLAG + " INTEGER)";
		db.execSQL(createTableFoldersSql);

		String createTablePathsSql = "CREATE TABLE " + TABLE_PATHS
				+ " (_id INTEGER PRIMARY KEY, " + COL_SYNCPATH_ID
				+ " INTEGER, " + COL_TITLE + " TEXT, " + COL_FOLDER_ID
				+ " TEXT, " + COL_PARENT_ID + " TEXT," + COL_DOWNLOAD_URL
				+ " TEXT," + COL_LOCAL_FOLDER + " TEXT, " + COL_LOCAL_REV
				+ " TEXT, " + COL_REMOVE_REV + " TEXT, " + COL_IS_FOLDER
				+ " INTEGER, " + COL_PATH + " TEXT)";
		db.execSQL(createTablePathsSql);

		String createTableHistorySql = "CREATE TABLE " + TABLE_HISTORY
				+ " (_id INTEGER PRIMARY KEY, " + COL_REMOTE_FOLDER
				+ " TEXT, " + COL_LOCAL_FOLDER + " TEXT, " + COL_SYNCPATH_ID
				+ " INTEGER, " + COL_DIRECTION + " INTEGER, "
				+ COL_SYNC_RESULT + " INTEGER)";
		db.execSQL(createTableHistorySql);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases older than version 2 are rebuilt, which with DATABASE_VERSION 2 is the
		// step from 1 to 2. The backup must run before the drops, or there would be nothing left
		// to export. A later version bump would arrive here with oldVersion 2 and skip this block.
		if (oldVersion <= 1) {
			
			//make back-up
			runLegacyMigration(db);

			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATHS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

			// Create tables again
			onCreate(db);

		    // Runs after onCreate so the folders table exists for the inserts; only folders rows
		    // come back, so paths and history are empty after the upgrade.
		    importLegacyFolders(db);

		}

	}

	/**
	 * Inserts one folders row per row element of the exported table. Each row needs at least six
	 * col elements in document order, since item() returns null past the end. Index 0 is skipped
	 * so SQLite assigns a fresh _id, indexes 1 to 5 fill package, app name, app id, sync time and
	 * sync flag, and the sync result is reset to -1. For example, cols 7, p, A, x, t, 1 become a
	 * new row with package p, app name A and result -1, and A maps to the new id.
	 */
	private void insertFoldersFromXml(Element table, SQLiteDatabase db) {

		NodeList rowList = table.getElementsByTagName("row");
		for (int j = 0; j < rowList.getLength(); j++) {

			Element row = (Element) rowList.item(j);
			NodeList colList = row.getElementsByTagName("col");

			String appName = ((Element) colList.item(2)).getTextContent();
			
			ContentValues values = new ContentValues();
			values.put(SyncDatabaseHelper.COL_PACKAGE,
					((Element) colList.item(1)).getTextContent());
			values.put(SyncDatabaseHelper.COL_APP_NAME,
					((Element) colList.item(2)).getTextContent());
			values.put(SyncDatabaseHelper.COL_APP_ID, ((Element) colList.item(3))
					.getTextContent());
			values.put(SyncDatabaseHelper.COL_SYNC_TIME,
					((Element) colList.item(4)).getTextContent());
			values.put(SyncDatabaseHelper.COL_SYNC_RESULT, -1);
			values.put(SyncDatabaseHelper.COL_SYNC_FLAG,
					((Element) colList.item(5)).getTextContent());
			long id = db.insert(SyncDatabaseHelper.TABLE_FOLDERS, null, values);
			folderRowIds.put(appName, id);

		}

	}

	/**
	 * Imports only the first table element whose name attribute equals "folders" ignoring case,
	 * then returns. A document without such a table imports nothing and the upgrade still
	 * completes. A parse or read failure leaves doc null and ends the upgrade with an
	 * SQLiteException.
	 */
	private void importLegacyFolders(SQLiteDatabase db) {
		Document doc = null;
		File xmlFile = new File(Environment.getExternalStorageDirectory()
				+ "/db_upgrade.xml");

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// the backup lives on shared storage, so do not expand entities from it
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		try {
			doc = documentBuilder.parse(xmlFile);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (doc == null) {
			// the upgrade is rolled back, which brings the dropped tables back
			throw new SQLiteException("db_upgrade.xml could not be read");
		}

		doc.getDocumentElement().normalize();

		NodeList nodeList = doc.getElementsByTagName("table");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element table = (Element) nodeList.item(i);
			if (table.getAttribute("name").equalsIgnoreCase(TABLE_FOLDERS)) {
				insertFoldersFromXml(table, db);
				return;
			}

		}
	}

	/**
	 * These wrappers are thin; getReadableDatabase may still hand back a writable database, and
	 * either call can trigger onCreate or onUpgrade on first open.
	 */
	private SQLiteDatabase openWritable() {
		return getWritableDatabase();
	}

	private SQLiteDatabase openReadable() {
		return getReadableDatabase();
	}

	/**
	 * Looks up one pair by _id and returns null when no row matches. Cursor indexes follow the
	 * projection order, and index 0 (_id) is not read because the id argument is used instead; a
	 * change to the projection means changing every index below. The fourth SyncConfig argument is
	 * false here.
	 */
	public SyncConfig getFolder(int id) {

		String whereClause = COLUMN_ID + "=?";
		String[] projection = { COLUMN_ID, COL_SYNC_TIME, COL_SYNC_FLAG,
				COL_SYNC_RESULT, COL_PACKAGE, COL_APP_NAME, COL_APP_ID };
		String[] whereArgs = { String.valueOf(id) };
		SyncConfig config = null;

		db = this.openReadable();

		Cursor c = db.query(TABLE_FOLDERS, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() >= 1) {

			if (c.moveToFirst()) {
				String syncTime = c.getString(1);
				int syncFlag = c.getInt(2);
				int syncResult = c.getInt(3);
				String pkg = c.getString(4);
				String appName = c.getString(5);
				String appId = c.getString(6);

				config = new SyncConfig(id, syncTime, syncFlag, false,
						syncResult, pkg, appName, appId);

			}
		}
		c.close();
		db.close();

		return config;

	}

	/**
	 * Returns every folders row as a SyncConfig, or an empty list for an empty table; with no
	 * ORDER BY, the order is whatever SQLite returns.
	 */
	public List<SyncConfig> getAllFolders() {
		List<SyncConfig> folders = new ArrayList<SyncConfig>();

		String[] projection = { COLUMN_ID, COL_SYNC_TIME, COL_SYNC_FLAG,
				COL_SYNC_RESULT, COL_PACKAGE, COL_APP_NAME, COL_APP_ID };

		db = this.openReadable();

		Cursor c = db.query(TABLE_FOLDERS, projection, null, null, null, null,
				null);

		if (c != null && c.getCount() >= 1) {

			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(0);
					String syncTime = c.getString(1);
					int syncFlag = c.getInt(2);

					int syncResult = c.getInt(3);
					String pkg = c.getString(4);
					String appName = c.getString(5);
					String appId = c.getString(6);

					SyncConfig config = new SyncConfig(id, syncTime, syncFlag,
							false, syncResult, pkg, appName, appId);
					// adding to list
					folders.add(config);
				} while (c.moveToNext());
			}

			db.close();
		}
		c.close();

		return folders;
	}

	/**
	 * Updates only c_syncResult of the folders row with this _id; an id with no row changes
	 * nothing and raises no error.
	 */
	public void setFolderResult(int id, int result) {

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };

		db = this.openWritable();

		ContentValues values = new ContentValues();

		values.put(COL_SYNC_RESULT, result);

		db.update(TABLE_FOLDERS, values, whereClause, whereArgs);

		db.close();
	}

	/**
	 * Matches the paths row's own _id, not c_syncpath_id, so it touches at most one file record.
	 */
	public void updatePathLocalRev(int id, String rev) {

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_LOCAL_REV, rev);
		db.update(TABLE_PATHS, values, whereClause, whereArgs);
		db.close();

	}

	/**
	 * Writes one paths row from a HistoryItem. The item's own id is not stored, so SQLite assigns
	 * a new _id and repeated calls with the same item add duplicate rows. getLocalFlag and
	 * getRemoteFlag fill the two revision columns, and isFolder is read back in getPathsForFolder
	 * as true when the stored integer is above zero.
	 */
	public void insertPath(HistoryItem path) {

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_SYNCPATH_ID, path.getSyncId());
		values.put(COL_TITLE, path.getEntry().getTitle());
		values.put(COL_FOLDER_ID, path.getEntry().getId());
		values.put(COL_PARENT_ID, path.getEntry().getParentId());
		values.put(COL_DOWNLOAD_URL, path.getEntry().getDownloadUrl());
		values.put(COL_LOCAL_FOLDER, path.getPath());
		values.put(COL_LOCAL_REV, path.getLocalFlag());
		values.put(COL_REMOVE_REV, path.getRemoteFlag());
		values.put(COL_IS_FOLDER, path.isFolder());
		values.put(COL_PATH, path.getEntry().getPath());

		db.insert(TABLE_PATHS, null, values);
		db.close();

	}

	/**
	 * Appends one log row, with result stored as 1 for true and 0 for false; folderId goes into
	 * c_syncpath_id, the column getHistoryForFolder and deleteHistoryForFolder filter on.
	 */
	public void insertHistory(String localPath, String remotePath,
			int folderId, boolean result, int direction) {
		int resultAsInt = result ? 1 : 0;

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_REMOTE_FOLDER, remotePath);
		values.put(COL_LOCAL_FOLDER, localPath);
		values.put(COL_SYNCPATH_ID, folderId);
		values.put(COL_SYNC_RESULT, resultAsInt);
		values.put(COL_DIRECTION, direction);

		db.insert(TABLE_HISTORY, null, values);
		db.close();

	}

	/**
	 * The id parameter goes into c_appid, not _id, which SQLite assigns. Nothing here prevents two
	 * rows with the same package and app name, so a caller needing one row per pair can check
	 * folderExists first.
	 */
	public void insertFolder(String packagename, String appName, String time,
			int flag, int syncResult, String id) {

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_PACKAGE, packagename);
		values.put(COL_APP_NAME, appName);
		values.put(COL_SYNC_TIME, time);
		values.put(COL_SYNC_FLAG, flag);
		values.put(COL_SYNC_RESULT, syncResult);
		values.put(COL_APP_ID, id);

		db.insert(TABLE_FOLDERS, null, values);
		db.close();

	}

	/**
	 * True when at least one folders row has this package, whatever its app name.
	 */
	public boolean packageExists(String pkg) {
		boolean pkgExists = false;
		db = this.openReadable();

		String pkgWhereClause = COL_PACKAGE + "=?";
		String[] projection = { COLUMN_ID };
		String[] pkgWhereArgs = { pkg };
		

		Cursor c = db.query(TABLE_FOLDERS, projection, pkgWhereClause,
				pkgWhereArgs, null, null, null);
		

		if (c != null) {
			pkgExists = c.getCount() > 0;
			c.close();
			db.close();
		}

		return pkgExists;
	}
	
	/**
	 * Both values must match in the same row; they are bound through the ? placeholders rather
	 * than joined into the SQL text.
	 */
	public boolean folderExists(String pkg, String appName) {
		db = this.openReadable();

		String selectQuery = "SELECT * FROM " + TABLE_FOLDERS + " WHERE ("
				+ COL_PACKAGE + " = ?) AND (" + COL_APP_NAME + " = ?)";
		String[] selectionArgs = { pkg, appName };

		
		Cursor c = db.rawQuery(selectQuery, selectionArgs);
		boolean dirExists = c.getCount() > 0;
		c.close();
		db.close();
		return dirExists;
	}

	/**
	 * Counts rows by fetching them all and reading the cursor count, so an empty table gives 0.
	 */
	public int getFolderCount() {

		int count = 0;

		db = this.openReadable();

		String selectQuery = "SELECT * FROM " + TABLE_FOLDERS;

		Cursor c = db.rawQuery(selectQuery, null);

		count = c.getCount();
		c.close();
		db.close();

		return count;
	}

	/**
	 * Returns the folder id of the first paths row whose title matches exactly, or null when none
	 * does. Titles can repeat across pairs, and without ORDER BY the row chosen among duplicates
	 * is not fixed.
	 */
	public String getFolderIdByTitle(String title) {

		String folderId = null;

		String whereClause = COL_TITLE + "=?";
		String[] whereArgs = { title };
		String[] projection = { COL_FOLDER_ID };

		db = this.openReadable();

		Cursor c = db.query(TABLE_PATHS, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				folderId = c.getString(0);
			}
		}
		c.close();

		db.close();
		return folderId;
	}

	/**
	 * Rebuilds each paths row of one pair as a DriveEntry wrapped in a HistoryItem. The stored
	 * c_removeRev value goes to both objects, and c_isFolder becomes true for any value above
	 * zero, so 1 gives true and 0 gives false. A pair with no rows gives an empty list.
	 */
	public List<HistoryItem> getPathsForFolder(int folderId) {

		List<HistoryItem> historyList = new ArrayList<HistoryItem>();

		String whereClause = COL_SYNCPATH_ID + "=?";

		String[] projection = { COLUMN_ID, COL_SYNCPATH_ID, COL_TITLE,
				COL_FOLDER_ID, COL_PARENT_ID, COL_DOWNLOAD_URL,
				COL_LOCAL_FOLDER, COL_LOCAL_REV, COL_REMOVE_REV,
				COL_IS_FOLDER, COL_PATH };
		String[] whereArgs = { String.valueOf(folderId) };

		this.db = this.openReadable();

		Cursor c = db.query(TABLE_PATHS, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() >= 1) {

			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(0);
					int ref_id = c.getInt(1);
					String title = c.getString(2);
					String folder_id = c.getString(3);
					String parent_id = c.getString(4);
					String download_url = c.getString(5);
					String localPath = c.getString(6);
					String localRev = c.getString(7);
					String removeRev = c.getString(8);
					boolean isFolder = c.getInt(9) > 0 ? true : false;
					String path = c.getString(10);
					DriveEntry entry = new DriveEntry(folder_id, parent_id,
							title, isFolder, download_url, removeRev, path);

					HistoryItem item = new HistoryItem(id, localPath, entry,
							ref_id, localRev, removeRev, isFolder);

					historyList.add(item);
				} while (c.moveToNext());
			}
			db.close();
		}
		c.close();

		return historyList;
	}

	/**
	 * Changes only c_syncFlag of the folders row with this _id and leaves its other columns as
	 * they were.
	 */
	public void setFolderSyncFlag(int id, int syncFlag) {

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_SYNC_FLAG, syncFlag);

		db.update(TABLE_FOLDERS, values, whereClause, whereArgs);
		db.close();
	}

	/**
	 * The time is stored as given in a TEXT column; no format is enforced, and getFolderSyncTime
	 * returns the same string.
	 */
	public void setFolderSyncTime(int id, String time) {

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_SYNC_TIME, time);

		db.update(TABLE_FOLDERS, values, whereClause, whereArgs);
		db.close();
	}

	/**
	 * Rewrites every column of the paths row with path.getId(), using the same mapping as
	 * insertPath. An id with no row updates nothing, so records not yet stored need insertPath.
	 */
	public void updatePath(HistoryItem path) {

		db = this.openWritable();

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(path.getId()) };

		ContentValues values = new ContentValues();
		values.put(COL_SYNCPATH_ID, path.getSyncId());
		values.put(COL_TITLE, path.getEntry().getTitle());
		values.put(COL_FOLDER_ID, path.getEntry().getId());
		values.put(COL_PARENT_ID, path.getEntry().getParentId());
		values.put(COL_DOWNLOAD_URL, path.getEntry().getDownloadUrl());
		values.put(COL_LOCAL_FOLDER, path.getPath());
		values.put(COL_LOCAL_REV, path.getLocalFlag());
		values.put(COL_REMOVE_REV, path.getRemoteFlag());
		values.put(COL_IS_FOLDER, path.isFolder());
		values.put(COL_PATH, path.getEntry().getPath());

		db.update(TABLE_PATHS, values, whereClause, whereArgs);
		db.close();

	}

	/**
	 * Empties only the folders table; paths and history rows are left untouched.
	 */
	public void clearFolders() {

		db = this.openWritable();

		db.execSQL("delete from " + TABLE_FOLDERS);
		db.close();

	}

	/**
	 * Removes one file record by its own _id.
	 */
	public void deletePath(int id) {

		db = this.openWritable();
		String[] args = { String.valueOf(id) };
		db.delete(TABLE_PATHS, COLUMN_ID + "=?", args);
		db.close();
	}

	public void setFolderAppId(int id, String appId) {

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };

		db = this.openWritable();

		ContentValues values = new ContentValues();
		values.put(COL_APP_ID, appId);

		db.update(TABLE_FOLDERS, values, whereClause, whereArgs);
		db.close();

	}

	/**
	 * Returns -1 when no folders row has this _id.
	 */
	public int getFolderSyncFlag(int id) {
		int syncFlag = -1;

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };
		String[] projection = { COL_SYNC_FLAG };

		db = this.openReadable();

		Cursor c = db.query(TABLE_FOLDERS, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				syncFlag = c.getInt(0);
			}
		}
		c.close();

		db.close();
		return syncFlag;
	}

	/**
	 * Unlike clearAllTables, this rebuilds the schema through onCreate rather than only deleting
	 * rows.
	 */
	public void recreateFolders() {

		db = this.openWritable();

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
		// onCreate makes all three tables; the paths and logs of the dropped pairs go with them
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATHS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

		onCreate(db);

		db.close();

	}

	/**
	 * Returns -1 when no row matches, and the legacy import also stores -1, so the return value
	 * alone cannot tell those two cases apart.
	 */
	public int getFolderSyncResult(int id) {
		int result = -1;

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };
		String[] projection = { COL_SYNC_RESULT };

		db = this.openReadable();

		Cursor c = db.query(TABLE_FOLDERS, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				result = c.getInt(0);
			}
		}
		c.close();

		db.close();

		return result;
	}

	/**
	 * Deletes every row from all three tables but keeps the schema.
	 */
	public void clearAllTables() {

		db = this.openWritable();

		db.execSQL("DELETE FROM " + TABLE_FOLDERS);
		db.execSQL("DELETE FROM " + TABLE_PATHS);
		db.execSQL("DELETE FROM " + TABLE_HISTORY);
		
		db.close();

	}

	/**
	 * Returns an empty string when no row matches; a row whose time is NULL makes getString return
	 * null instead.
	 */
	public String getFolderSyncTime(int id) {
		String result = "";

		String whereClause = COLUMN_ID + "=?";
		String[] whereArgs = { String.valueOf(id) };
		String[] projection = { COL_SYNC_TIME };

		db = this.openReadable();

		Cursor c = db.query(TABLE_FOLDERS, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				result = c.getString(0);
			}
		}
		c.close();

		db.close();

		return result;
	}

	/**
	 * Removes only the folders row; deletePathsForFolder and deleteHistoryForFolder with the same
	 * id drop its records too.
	 */
	public void deleteFolder(int id) {

		db = this.openWritable();
		String[] args = { String.valueOf(id) };

		db.delete(TABLE_FOLDERS, COLUMN_ID + "=?", args);
		db.close();

	}

	/**
	 * folderId is joined in as a quoted literal, so 5 gives where c_syncpath_id ='5'. The column's
	 * INTEGER affinity converts '5' to 5 for the comparison, so rows holding the integer 5 match.
	 */
	public void deletePathsForFolder(int folderId) {

		db = this.openWritable();

		db.execSQL("delete from " + TABLE_PATHS + " where "
				+ COL_SYNCPATH_ID + " ='" + folderId + "'");

		db.close();

	}

	/**
	 * Uses the same quoted-literal comparison as deletePathsForFolder, on the history table.
	 */
	public void deleteHistoryForFolder(int folderId) {

		db = this.openWritable();

		db.execSQL("delete from " + TABLE_HISTORY + " where "
				+ COL_SYNCPATH_ID + " ='" + folderId + "'");

		db.close();

	}

	/**
	 * Each SyncHistoryEntry gets the id argument rather than a column value, and c_syncResult
	 * comes back as the 1 or 0 that insertHistory wrote.
	 */
	public List<SyncHistoryEntry> getHistoryForFolder(int id) {

		String ref_id = String.valueOf(id);
		List<SyncHistoryEntry> historyList = new ArrayList<SyncHistoryEntry>();

		String whereClause = COL_SYNCPATH_ID + "=?";
		String[] whereArgs = { ref_id };
		String[] projection = { COL_REMOTE_FOLDER, COL_LOCAL_FOLDER,
				COL_SYNC_RESULT, COL_DIRECTION };

		db = this.openReadable();

		Cursor c = db.query(TABLE_HISTORY, projection, whereClause, whereArgs,
				null, null, null);

		if (c != null && c.getCount() >= 1) {

			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				do {
					String remoteFolder = c.getString(0);
					String localFolder = c.getString(1);
					int result = c.getInt(2);
					int direction = c.getInt(3);

					SyncHistoryEntry historyItem = new SyncHistoryEntry(id,
							localFolder, remoteFolder, result, direction);

					historyList.add(historyItem);

				} while (c.moveToNext());
			}
			db.close();
		}
		c.close();

		return historyList;
	}
}
