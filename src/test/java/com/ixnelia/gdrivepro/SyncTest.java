/*
 * End-to-end Robolectric tests of folder-pair sync between a local folder on external storage and
 * a Drive folder. setUp links the account, creates a second Drive client on the server TestDevice
 * starts, and makes the local "Sync" folder and a Drive "Backup" folder. Each test adds pairs
 * straight into SyncDatabaseHelper and taps Sync on the main screen. runStartedServices then runs
 * each started SyncupService intent in turn and idles the main looper. Results are checked by
 * comparing the local and Drive trees, the stored paths and history, the pair's sync flag, and the
 * dialogs, rows and notifications shown.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.ixnelia.gdrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private TestDevice device;
    /**
     * A client apart from the app's own, so files it writes reach the app as changes made on
     * another device; it is also used to read Drive back.
     */
    private Drive drive;
    private SyncDatabaseHelper db;
    /**
     * The local root of every pair made with addPair.
     */
    private java.io.File local;
    private String backupId;
    private MainActivity main;
    /**
     * Kept so a test can step the main screen through its lifecycle while a dialog waits for a
     * choice.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        // Without these stored values the sync shows the disconnected dialog instead, as
        // withoutALinkedAccountTheDisconnectedDialogShows checks.
        device.linkAccount();
        drive = device.otherClient();
        db = new SyncDatabaseHelper(device.app);
        local = new java.io.File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
        // "root" is the Drive id of the top folder, so Backup sits directly under it.
        backupId = driveFolder("root", "Backup");
    }

    @After
    public void tearDown() {
        device.close();
    }

    private int addPair(int type) {
        // Pairs the local Sync folder with /Backup using the given type; the id returned is that
        // of the first row in getAllFolders, which is the new pair only when no pair was added
        // before.
        db.insertFolder(local.getPath(), "/Backup", "", type, -1, backupId);
        return db.getAllFolders().get(0).getId();
    }

    /** The main screen's Sync button, the services it starts, and what they broadcast. */
    private void syncAll() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // Tapping Sync only starts services; runStartedServices runs them and idles the looper so
        // broadcasts and dialogs land before the assertions.
        main.findViewById(R.id.sync).performClick();
        device.runStartedServices();
    }

    private void tapDialogRow(int rowId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The row is found by view id in the dialog's layout, and the services the choice starts
        // run before the caller asserts.
        shadowOf(dialog).getView().findViewById(rowId).performClick();
        device.runStartedServices();
    }

    private void writeLocal(String path, String content) throws IOException {
        java.io.File file = new java.io.File(local, path);
        // lastModified gives 0 for a file that does not exist yet.
        long before = file.lastModified();
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        // Keeps a rewrite visibly newer than the last write even if the clock hasn't moved: with
        // before = 1,000,000 and a new time of 1,000,000, the file gets 1,002,000; for a new file
        // before + 2000 is 2000 and the real time wins.
        file.setLastModified(Math.max(file.lastModified(), before + 2000));
    }

    private String driveFolder(String parentId, String title) throws IOException {
        return drive.files().insert(new File().setTitle(title).setMimeType(AppConstants.MIME_FOLDER)
                .setParents(Collections.singletonList(new ParentReference().setId(parentId)))).execute().getId();
    }

    private String driveFile(String parentId, String title, String content) throws IOException {
        return drive.files().insert(new File().setTitle(title)
                .setParents(Collections.singletonList(new ParentReference().setId(parentId))),
                new ByteArrayContent("text/plain", content.getBytes(StandardCharsets.UTF_8))).execute().getId();
    }

    private void changeDriveFile(String id, String title, String content) throws IOException {
        drive.files().update(id, new File().setTitle(title),
                new ByteArrayContent("text/plain", content.getBytes(StandardCharsets.UTF_8))).execute();
    }

    private String driveFileId(String parentId, String title) throws IOException {
        // Takes the first match of an exact title under the parent, so titles must be unique
        // within that folder.
        return drive.files().list().setQ("'" + parentId + "' in parents and title = '" + title + "'")
                .execute().getItems().get(0).getId();
    }

    /** Relative path to content ("" for a folder, whose path ends in /). */
    private Map<String, String> driveTree(String folderId, String prefix, Map<String, String> tree) throws IOException {
        // Keys are paths relative to the starting folder; folders get a trailing "/" and an empty
        // value, and files map to their downloaded text, recursing into subfolders.
        for (File file : drive.files().list().setQ("'" + folderId + "' in parents").execute().getItems()) {
            if (AppConstants.MIME_FOLDER.equals(file.getMimeType())) {
                tree.put(prefix + file.getTitle() + "/", "");
                driveTree(file.getId(), prefix + file.getTitle() + "/", tree);
            } else {
                tree.put(prefix + file.getTitle(), drive.getRequestFactory()
                        .buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute().parseAsString());
            }
        }
        return tree;
    }

    private Map<String, String> localTree(java.io.File dir, String prefix, Map<String, String> tree) throws IOException {
        // Builds keys in the same form as driveTree so the two TreeMaps compare directly.
        for (java.io.File file : dir.listFiles()) {
            if (file.isDirectory()) {
                tree.put(prefix + file.getName() + "/", "");
                localTree(file, prefix + file.getName() + "/", tree);
            } else {
                tree.put(prefix + file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return tree;
    }

    private void assertInSync() throws IOException {
        // TreeMap equality compares every key and value, so an extra, missing or differing item on
        // either side fails.
        assertEquals(localTree(local, "", new TreeMap<>()), driveTree(backupId, "", new TreeMap<>()));
    }

    private void assertLog(int id, int count, int direction) {
        List<SyncHistoryEntry> log = db.getHistoryForFolder(id);
        assertEquals(count, log.size());
        for (SyncHistoryEntry entry : log) {
            // The entry's path is the failure message, so a wrong result names the file; direction
            // is 0 after uploads and 1 after downloads in these tests.
            assertEquals(entry.getPath(), 1, entry.getResult());
            assertEquals(direction, entry.getDirection());
        }
    }

    private View row() {
        ListView list = main.findViewById(R.id.nolist);
        // Lays out the adapter's rows so that getChildAt(0) is the first pair's row view.
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    @Test
    public void firstSyncUploadsEveryLocalItemAndTheRowShowsEachStep() throws Exception {
        writeLocal("a.txt", "A");
        writeLocal("sub/b.txt", "B");
        // Three files in two nested folders make five items: a.txt, sub/, sub/b.txt, sub/deeper/
        // and sub/deeper/c.txt.
        writeLocal("sub/deeper/c.txt", "C");
        int id = addPair(0);
        List<String> shown = new ArrayList<>();
        // Reads the first pair from the list adapter on each SYNC_UPDATE broadcast, recording its
        // running flag and status text, so steps that pass before the sync ends are still seen.
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyncConfig pair = (SyncConfig) ((ListView) main.findViewById(R.id.nolist)).getAdapter().getItem(0);
                shown.add(pair.isRunning() + " " + pair.getStatusText());
            }
        }, new IntentFilter(AppConstants.SYNC_UPDATE));

        syncAll();

        assertInSync();
        assertEquals(5, db.getPathsForFolder(id).size());
        assertLog(id, 5, 0);
        assertTrue(shown.toString(), shown.contains("true " + main.getString(R.string.step_3)));
        assertTrue(shown.toString(), shown.contains("true Uploading /Backup/a.txt"));
        String syncTime = db.getFolderSyncTime(id);
        assertFalse(syncTime.isEmpty());
        // After the sync the row shows the stored sync time and hides its progress bar.
        assertEquals("Last sync: " + syncTime, ((TextView) row().findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, row().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void firstSyncDownloadsEveryDriveItem() throws Exception {
        driveFile(backupId, "x.txt", "X");
        String docs = driveFolder(backupId, "docs");
        driveFile(docs, "y.txt", "Y");
        // a folder named as the pair's Drive folder
        driveFile(driveFolder(docs, "Backup"), "z.txt", "Z");
        int id = addPair(5);

        syncAll();

        assertInSync();
        assertEquals(5, db.getPathsForFolder(id).size());
        assertLog(id, 5, 1);
    }

    @Test
    public void withoutHistoryTheRevisionDialogSkipsOrDownloads() throws Exception {
        writeLocal("a.txt", "local");
        driveFile(backupId, "r.txt", "remote");
        int id = addPair(0);

        syncAll();
        // Without sync history, with data on Drive, the pair first asks through the revision
        // dialog.
        assertEquals(main.getString(R.string.revision_info_missing),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tapDialogRow(R.id.skip_layout);
        // Skipping leaves the pair with sync flag 3; the flag is reset to 0 below so the next sync
        // asks again.
        assertEquals(3, db.getFolderSyncFlag(id));

        db.setFolderSyncFlag(id, 0);
        syncAll();
        tapDialogRow(R.id.down_layout);
        assertEquals("remote", localTree(local, "", new TreeMap<>()).get("r.txt"));
        // Choosing download brings r.txt down and leaves the local a.txt off Drive.
        assertFalse(driveTree(backupId, "", new TreeMap<>()).containsKey("a.txt"));
    }

    @Test
    public void aChoiceMadeAfterLeavingAndReturningStillApplies() throws Exception {
        driveFile(backupId, "r.txt", "remote");
        addPair(0);
        syncAll();
        // The dialog stays up across the lifecycle steps, and the download tapped afterwards must
        // still run.
        screen.pause().stop().restart().start().resume();

        tapDialogRow(R.id.down_layout);
        assertEquals("remote", localTree(local, "", new TreeMap<>()).get("r.txt"));
    }

    @Test
    public void queuedProblemsShowOneAfterAnother() throws Exception {
        // the first pair's local folder is missing; the other two have no history while Drive has data
        db.insertFolder(new java.io.File(local, "gone").getPath(), "/Backup", "", 0, -1, backupId);
        driveFile(backupId, "r.txt", "remote");
        addPair(0);
        java.io.File other = new java.io.File(Environment.getExternalStorageDirectory(), "Other");
        other.mkdirs();
        String otherId = driveFolder("root", "Other");
        driveFile(otherId, "o.txt", "other");
        db.insertFolder(other.getPath(), "/Other", "", 0, -1, otherId);

        syncAll();
        // The first revision dialog shows the Sync folder's pair.
        AlertDialog revision = ShadowAlertDialog.getLatestAlertDialog();
        TextView localFolder = shadowOf(revision).getView().findViewById(R.id.local_folder);
        assertTrue(revision.isShowing());
        assertEquals(local.getPath(), localFolder.getText().toString());

        // Back, as a down and up key pair, answers the first problem; the same dialog then shows
        // the Other pair's folder.
        revision.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        revision.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestDevice.idle();
        assertTrue(revision.isShowing());
        assertEquals(other.getPath(), localFolder.getText().toString());
    }

    @Test
    public void withoutHistoryTheRevisionDialogUploads() throws Exception {
        writeLocal("a.txt", "local");
        driveFile(backupId, "r.txt", "remote");
        // Type 1 pair; choosing upload sends a.txt to Drive and does not bring r.txt down.
        addPair(1);

        syncAll();
        tapDialogRow(R.id.up_layout);
        assertEquals("local", driveTree(backupId, "", new TreeMap<>()).get("a.txt"));
        assertFalse(new java.io.File(local, "r.txt").exists());
    }

    @Test
    public void laterSyncsCarryChangesBothWaysAndForgetWhatIsGoneFromBoth() throws Exception {
        writeLocal("a.txt", "A");
        writeLocal("sub/b.txt", "B");
        writeLocal("sub/c.txt", "C");
        int id = addPair(0);
        syncAll();
        // Looked up after the first sync because that sync created sub on Drive.
        String sub = driveFileId(backupId, "sub");

        writeLocal("a.txt", "A changed here");
        writeLocal("new.txt", "new here");
        changeDriveFile(driveFileId(sub, "b.txt"), "b.txt", "B changed on Drive");
        driveFile(sub, "r.txt", "new on Drive");
        changeDriveFile(driveFileId(sub, "c.txt"), "c2.txt", "C renamed on Drive");
        // Changes on both sides: a local edit and a new local file; on Drive an edit, a new file,
        // and c.txt renamed to c2.txt, while the local c.txt is deleted.
        new java.io.File(local, "sub/c.txt").delete();
        syncAll();

        assertInSync();
        Map<String, String> tree = localTree(local, "", new TreeMap<>());
        assertEquals("A changed here", tree.get("a.txt"));
        assertEquals("B changed on Drive", tree.get("sub/b.txt"));
        // Six items: a.txt, new.txt, sub/, sub/b.txt, sub/r.txt and sub/c2.txt, with no c.txt on
        // either side or among the stored paths.
        assertEquals(6, tree.size());
        assertEquals(tree.size(), db.getPathsForFolder(id).size());
        for (HistoryItem path : db.getPathsForFolder(id)) {
            assertFalse(path.getPath().endsWith("/c.txt"));
        }
    }

    @Test
    public void anItemNewOnBothSidesIsSentOnce() throws Exception {
        writeLocal("a.txt", "A");
        int id = addPair(0);
        syncAll();
        writeLocal("n.txt", "new here");
        driveFile(backupId, "n.txt", "new on Drive");
        syncAll();

        assertInSync();
        // The local copy wins for an item new on both sides, and the history holds a single upload
        // entry.
        assertEquals("new here", localTree(local, "", new TreeMap<>()).get("n.txt"));
        assertEquals(2, db.getPathsForFolder(id).size());
        assertLog(id, 1, 0);
    }

    @Test
    public void conflictDialogUploadsDownloadsOrDisables() throws Exception {
        // Notifications are turned on so the conflict also posts one, checked below.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("enable_notify", true).commit();
        writeLocal("a.txt", "A");
        int id = addPair(0);
        syncAll();
        String a = driveFileId(backupId, "a.txt");

        writeLocal("a.txt", "local 1");
        changeDriveFile(a, "a.txt", "drive 1");
        // Both sides changed a.txt since the last sync, so the conflict dialog lists it.
        syncAll();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.conflict_detected), shadowOf(dialog).getTitle().toString());
        ListView files = shadowOf(dialog).getView().findViewById(R.id.conflictlist);
        assertEquals("a.txt", ((HistoryItem) files.getAdapter().getItem(0)).getEntry().getTitle());
        List<Notification> notifications = shadowOf((NotificationManager) device.app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(main.getString(R.string.err_conflict),
                notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // way_up uploads the local copy, way_down takes Drive's, and disable sets the pair's flag
        // to 3.
        tapDialogRow(R.id.way_up_layout);
        assertEquals("local 1", driveTree(backupId, "", new TreeMap<>()).get("a.txt"));

        writeLocal("a.txt", "local 2");
        changeDriveFile(a, "a.txt", "drive 2");
        syncAll();
        tapDialogRow(R.id.way_down_layout);
        assertEquals("drive 2", localTree(local, "", new TreeMap<>()).get("a.txt"));

        writeLocal("a.txt", "local 3");
        changeDriveFile(a, "a.txt", "drive 3");
        syncAll();
        tapDialogRow(R.id.disable_layout);
        assertEquals(3, db.getFolderSyncFlag(id));
    }

    @Test
    public void twoWayTypesResolveConflictsWithoutAsking() throws Exception {
        writeLocal("a.txt", "A");
        // Type 1 keeps the local side in a conflict; after the flag is set to 2, Drive's side
        // wins, and no dialog is asked either way.
        int id = addPair(1);
        syncAll();
        String a = driveFileId(backupId, "a.txt");

        writeLocal("a.txt", "local wins");
        changeDriveFile(a, "a.txt", "drive loses");
        syncAll();
        assertEquals("local wins", driveTree(backupId, "", new TreeMap<>()).get("a.txt"));

        db.setFolderSyncFlag(id, 2);
        writeLocal("a.txt", "local loses");
        changeDriveFile(a, "a.txt", "drive wins");
        syncAll();
        assertEquals("drive wins", localTree(local, "", new TreeMap<>()).get("a.txt"));
        // Passes when no dialog was ever made or the latest is not showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aDisabledPairSyncedFromItsContextMenuEndsDisabled() throws Exception {
        writeLocal("a.txt", "A");
        // Type 3 pair; context menu item 0 on the first row starts a sync that broadcasts
        // SYNC_DISABLED and uploads nothing.
        addPair(3);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.contextMenu(main, 0);
        device.runStartedServices();

        assertTrue(shadowOf(device.app).getBroadcastIntents().stream()
                .anyMatch(intent -> AppConstants.SYNC_DISABLED.equals(intent.getAction())));
        assertTrue(driveTree(backupId, "", new TreeMap<>()).isEmpty());
    }

    @Test
    public void aMissingLocalFolderShowsItsDialogAndDisablesThePair() throws Exception {
        int id = addPair(0);
        // Deleting works here only because the folder is still empty.
        local.delete();
        syncAll();

        // The message carries the local path; the pair is left with flag 3.
        assertEquals(String.format(main.getString(R.string.local_na2), local.getPath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, db.getFolderSyncFlag(id));
    }

    @Test
    public void unmountedStorageShowsItsDialog() throws Exception {
        writeLocal("a.txt", "A");
        addPair(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        syncAll();

        assertEquals(main.getString(R.string.sdcard_na), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(driveTree(backupId, "", new TreeMap<>()).isEmpty());
    }

    @Test
    public void withoutALinkedAccountTheDisconnectedDialogShows() throws Exception {
        writeLocal("a.txt", "A");
        addPair(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after the screen is set up but before Sync is tapped, so the started services
        // find no linked account.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().clear().commit();
        main.findViewById(R.id.sync).performClick();
        device.runStartedServices();

        assertEquals(main.getString(R.string.cloud_discnnected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(driveTree(backupId, "", new TreeMap<>()).isEmpty());
    }

    @Test
    public void wifiOnlyWithoutWifiShowsTheNetworkDialog() throws Exception {
        writeLocal("a.txt", "A");
        addPair(0);
        // Mobile is active and Wi-Fi disconnected; with wifi_only not stored the network dialog
        // shows, and once it is stored false the same sync completes.
        device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        syncAll();

        assertEquals(main.getString(R.string.wifi_na), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(driveTree(backupId, "", new TreeMap<>()).isEmpty());

        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("wifi_only", false).commit();
        syncAll();
        assertInSync();
    }

    @Test
    public void syncWithoutPairsShowsTheSkippedDialog() {
        // With no pairs stored, Sync shows the skipped dialog.
        syncAll();
        assertEquals(main.getString(R.string.sync_skipped), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
