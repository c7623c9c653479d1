/*
 * Drives AddFolderActivity through Robolectric the way a user would. It opens from the main
 * screen's Add button, a local folder is picked by tapping rows and confirmed with Select, and the
 * same list then shows Drive folders for the second pick, after which a dialog sets the sync type.
 * setUp builds a fixed storage tree and, through a second Drive client, a fixed Drive tree, so
 * every expected row order is known in advance. Helpers that wait on background work call
 * TestDevice.idle before returning, so each assertion sees the finished listing.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.ixnelia.gdrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFolderActivityTest {

    private TestDevice device;
    private java.io.File storage;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        device.linkAccount();
        storage = Environment.getExternalStorageDirectory();
        new java.io.File(storage, "Photos/2026").mkdirs();
        new java.io.File(storage, "docs").mkdirs();
        // The .hidden folder lets the first listing prove that hidden folders are left out, since
        // only .., docs and Photos are expected there.
        new java.io.File(storage, ".hidden").mkdirs();
        // The Drive tree is Backup with a child Music, plus Archive at the top level, so the Drive
        // root should list exactly Archive and Backup.
        String backup = device.otherClient().files().insert(new File().setTitle("Backup")
                .setMimeType(AppConstants.MIME_FOLDER)).execute().getId();
        device.otherClient().files().insert(new File().setTitle("Music").setMimeType(AppConstants.MIME_FOLDER)
                .setParents(Collections.singletonList(new ParentReference().setId(backup)))).execute();
        device.otherClient().files().insert(new File().setTitle("Archive").setMimeType(AppConstants.MIME_FOLDER)).execute();
    }

    @After
    public void tearDown() {
        device.close();
    }

    /** Opens AddFolderActivity the way the main screen's Add button does. */
    private AddFolderActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add).performClick();
        // Checks that the Add button really targets AddFolderActivity, then builds the activity
        // from that same intent so any extras the main screen puts on it arrive too.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AddFolderActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddFolderActivity.class, intent).setup().get();
    }

    /**
     * Local folders are listed as DriveEntry rows as well, so this one helper reads titles for
     * both the local step and the Drive step.
     */
    private static List<String> rows(AddFolderActivity activity) {
        ListView list = activity.findViewById(R.id.folderlist);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((DriveEntry) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static void tap(AddFolderActivity activity, String title) {
        ListView list = activity.findViewById(R.id.folderlist);
        int position = rows(activity).indexOf(title);
        // The row's position is passed as both position and id, and the idle call lets the listing
        // that the tap starts finish before the next check.
        list.performItemClick(null, position, position);
        TestDevice.idle();
    }

    private static void createFolder(AddFolderActivity activity, String name) {
        activity.findViewById(R.id.addfolder).performClick();
        // The dialog's custom view is the EditText for the name, and the positive button creates
        // the folder on whichever side the list is showing, local or Drive.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
    }

    private static void select(AddFolderActivity activity) {
        activity.findViewById(R.id.select).performClick();
        TestDevice.idle();
    }

    /**
     * Clicks one option in the custom view of the latest dialog, the sync-type chooser, and the
     * layout id decides which type is stored.
     */
    private static void chooseSyncType(int layoutId) {
        View options = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        options.findViewById(layoutId).performClick();
    }

    /** Local folder Photos, then Drive folder /Backup/Music, upload only. */
    private AddFolderActivity addPhotosToMusic() {
        AddFolderActivity activity = openFromMainScreen();
        assertEquals("..,docs,Photos", String.join(",", rows(activity)));
        tap(activity, "Photos");
        assertEquals("..,2026", String.join(",", rows(activity)));
        // Going up with .. and back into Photos checks that navigation returns to the same folder
        // before it is selected.
        tap(activity, "..");
        tap(activity, "Photos");
        select(activity);
        assertEquals("Archive,Backup", String.join(",", rows(activity)));
        tap(activity, "Backup");
        tap(activity, "Music");
        // The header holds the Drive path built from the tapped titles, joined with slashes from
        // the root.
        assertEquals("/Backup/Music", ((android.widget.TextView) activity.findViewById(R.id.dirChooserCurrentDir)).getText().toString());
        select(activity);
        // The way_up_layout option stores sync type 4, upload only, which
        // storesThePairAndTheMainScreenListsIt asserts.
        chooseSyncType(R.id.way_up_layout);
        return activity;
    }

    @Test
    public void storesThePairAndTheMainScreenListsIt() {
        AddFolderActivity activity = addPhotosToMusic();

        assertTrue(activity.isFinishing());
        List<SyncConfig> pairs = new SyncDatabaseHelper(activity).getAllFolders();
        assertEquals(1, pairs.size());
        assertEquals(new java.io.File(storage, "Photos").getPath(), pairs.get(0).getLocalPath());
        assertEquals("/Backup/Music", pairs.get(0).getRemotePath());
        assertEquals(4, pairs.get(0).getSyncType());
        // A freshly built MainActivity reads the stored pairs again, so its nolist list shows the
        // new pair without any refresh call.
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.nolist);
        assertEquals(1, list.getCount());
    }

    @Test
    public void theSamePairAgainShowsTheDuplicateDialog() {
        // With the first pair stored, the same local and Drive folders are chosen again, and the
        // final Select is expected to raise the duplicate dialog while the folder count stays at
        // 1.
        addPhotosToMusic();
        AddFolderActivity activity = openFromMainScreen();
        tap(activity, "Photos");
        select(activity);
        tap(activity, "Backup");
        tap(activity, "Music");
        select(activity);

        assertEquals(activity.getString(R.string.duplicate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, new SyncDatabaseHelper(activity).getFolderCount());
    }

    @Test
    public void createsLocalAndDriveFolders() throws Exception {
        AddFolderActivity activity = openFromMainScreen();
        // A name of only spaces creates nothing, so the listing afterwards gains only Notes,
        // placed between docs and Photos.
        createFolder(activity, "   ");
        createFolder(activity, "Notes");
        assertEquals("..,docs,Notes,Photos", String.join(",", rows(activity)));
        tap(activity, "Notes");
        select(activity);
        tap(activity, "Backup");
        createFolder(activity, "Work");
        // Work appears beside Music inside Backup, and the second client then finds exactly one
        // item titled Work, of the folder MIME type.
        assertEquals("..,Music,Work", String.join(",", rows(activity)));

        List<File> onDrive = device.otherClient().files().list().setQ("title = 'Work'").execute().getItems();
        assertEquals(1, onDrive.size());
        assertEquals(AppConstants.MIME_FOLDER, onDrive.get(0).getMimeType());
        // Back during the Drive step returns to the Drive root listing, Archive and Backup,
        // instead of leaving the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestDevice.idle();
        assertEquals("Archive,Backup", String.join(",", rows(activity)));
    }

    @Test
    public void withoutNetworkTheDriveStepFails() {
        AddFolderActivity activity = openFromMainScreen();
        // The network is cut after the local listing opened, so tapping docs still works and only
        // the first Select, the step into Drive, shows the network_na_info toast and sends a
        // NETWORK_NA broadcast.
        device.setNetwork(-1);
        tap(activity, "docs");
        select(activity);
        assertEquals(activity.getString(R.string.network_na_info), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "NETWORK_NA".equals(intent.getAction())));

        // A second Select while still offline gives the gdrivefailed toast and finishes the
        // activity.
        select(activity);
        assertEquals(activity.getString(R.string.gdrivefailed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
