/*
 * Exercises the database backup in SettingsActivity and the version-1 upgrade in
 * SyncDatabaseHelper. setUp stores two pairs, one path row and one history row, and contents
 * flattens every pair with its paths and logs into strings so that a whole round trip can be
 * compared in one equality check. Export writes gdrivesync.xml to external storage. A confirmed
 * import must restore exactly the exported rows, or leave the data alone when the file is missing
 * or broken. Opening a version-1 database must write db_upgrade.xml before it converts anything.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.ixnelia.gdrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private TestDevice device;
    private SyncDatabaseHelper db;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        db = new SyncDatabaseHelper(device.app);
        db.insertFolder("/sdcard/Photos", "/Backup", "2026-12-01 10:00:00", 0, 5, "f1");
        // The & and < in these paths need escaping in XML, and the empty sync time must come back
        // empty rather than missing.
        db.insertFolder("/sdcard/Music & more", "/Music <all>", "", 4, -1, "f2");
        db.insertPath(new HistoryItem(0, "/sdcard/Photos/a.txt",
                new DriveEntry("d1", "f1", "a.txt", false, "http://x/d1", "2026-12-01T10:00:00.000Z", "/Backup/a.txt"),
                1, "1700000000000", "2026-12-01T10:00:00.000Z", false));
        // This history row belongs to folder id 1, the first pair stored in the empty table.
        db.insertHistory("a.txt", "/Backup/a.txt", 1, true, 0);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        device.close();
    }

    private void importConfirmed() {
        TestDevice.clickPreference(settings, "import_data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
    }

    /** Everything the three tables hold, but row ids. */
    private List<String> contents() {
        List<String> rows = new ArrayList<>();
        for (SyncConfig pair : db.getAllFolders()) {
            // Despite the method's comment, the pair id is part of the first string, and paths and
            // logs are looked up by that id, so a restore must keep the ids for the lists to
            // match.
            rows.add(pair.getId() + " " + pair.getLocalPath() + " " + pair.getRemotePath() + " " + pair.getRootId()
                    + " " + pair.getStatusText() + " " + pair.getSyncType() + " " + db.getFolderSyncResult(pair.getId()));
            for (HistoryItem path : db.getPathsForFolder(pair.getId())) {
                rows.add(path.getPath() + " " + path.getLocalFlag() + " " + path.getRemoteFlag() + " " + path.getEntry().getId()
                        + " " + path.getEntry().getParentId() + " " + path.getEntry().getDownloadUrl() + " " + path.getEntry().getPath());
            }
            for (SyncHistoryEntry log : db.getHistoryForFolder(pair.getId())) {
                rows.add(log.getPath() + " " + log.getResult() + " " + log.getDirection());
            }
        }
        return rows;
    }

    @Test
    public void exportThenImportBringsTheSameDataBack() {
        List<String> before = contents();
        TestDevice.clickPreference(settings, "export_data");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "gdrivesync.xml").exists());
        assertEquals(settings.getString(R.string.back_complete), ShadowToast.getTextOfLatestToast());

        // Clearing the tables and adding the unrelated pair f3 shows that import replaces the
        // tables rather than merging into them, since f3 must be gone afterwards.
        db.clearAllTables();
        db.insertFolder("/sdcard/Other", "/Other", "", 0, -1, "f3");
        importConfirmed();

        assertEquals(before, contents());
        assertEquals(settings.getString(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importWithoutAUsableFileKeepsTheData() throws Exception {
        List<String> before = contents();
        // No backup file exists yet, so this first import fails, and both the data and the
        // restore_failed toast are checked.
        importConfirmed();
        assertEquals(before, contents());
        assertEquals(settings.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());

        // The second attempt uses a file cut off inside a row with its tags left open, which must
        // fail the same way without touching the tables.
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "gdrivesync.xml"))) {
            out.write("<gdrivesync><table name=\"folders\"><row>");
        }
        importConfirmed();
        assertEquals(before, contents());
        assertEquals(settings.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedExportSaysSo() {
        // A directory at the export path makes opening the output file fail, and that failure must
        // surface as the back_failed toast.
        new File(Environment.getExternalStorageDirectory(), "gdrivesync.xml").mkdirs();
        TestDevice.clickPreference(settings, "export_data");
        assertEquals(settings.getString(R.string.back_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatingTheFoldersTableDropsThePairsWithTheirPathsAndLogs() {
        // Recreating the folders table must also empty paths and history for the old id 1, not
        // only the pairs.
        db.recreateFolders();
        assertEquals(0, db.getAllFolders().size());
        assertEquals(0, db.getPathsForFolder(1).size());
        assertEquals(0, db.getHistoryForFolder(1).size());
    }

    private void version1Database() {
        db.close();
        device.app.deleteDatabase(SyncDatabaseHelper.DB_NAME);
        // Builds a version-1 database by hand, a folders table with the old column names holding
        // one pair, and sets its version to 1 so that the next helper upgrades it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(device.app.getDatabasePath(SyncDatabaseHelper.DB_NAME), null);
        old.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, c_package TEXT, c_appName TEXT, c_appid TEXT, c_syncTime TEXT, c_syncFlag INTEGER)");
        old.execSQL("INSERT INTO folders VALUES (7, '/sdcard/Old', '/Old', 'f9', '2020-01-01 00:00:00', 2)");
        old.setVersion(1);
        old.close();
    }

    @Test
    public void aVersion1DatabaseIsBackedUpAndItsPairsComeBack() {
        version1Database();
        // Opening a new helper runs the upgrade, which leaves db_upgrade.xml behind and carries
        // all five old values into the new pair.
        List<SyncConfig> pairs = new SyncDatabaseHelper(device.app).getAllFolders();

        assertTrue(new File(Environment.getExternalStorageDirectory(), "db_upgrade.xml").exists());
        assertEquals(1, pairs.size());
        SyncConfig pair = pairs.get(0);
        assertEquals("/sdcard/Old /Old f9 2020-01-01 00:00:00 2", pair.getLocalPath() + " " + pair.getRemotePath()
                + " " + pair.getRootId() + " " + pair.getStatusText() + " " + pair.getSyncType());
    }

    @Test
    public void aVersion1DatabaseIsKeptUntilItsBackupCanBeWritten() {
        version1Database();
        File backup = new File(Environment.getExternalStorageDirectory(), "db_upgrade.xml");
        // A directory named db_upgrade.xml makes the backup fail, so the upgrade must throw
        // SQLiteException and keep the old data, and once the directory is deleted a new helper
        // still finds the one pair.
        backup.mkdirs();
        try {
            new SyncDatabaseHelper(device.app).getAllFolders();
            fail("upgraded without a backup");
        } catch (SQLiteException expected) {
        }

        backup.delete();
        assertEquals(1, new SyncDatabaseHelper(device.app).getAllFolders().size());
    }
}
