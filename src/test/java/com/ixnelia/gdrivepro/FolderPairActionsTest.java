/*
 * Covers what the main screen does with one stored pair of type 0: changing its sync type and
 * removing it through the context menu, tapping its row to open DetailsActivity, and the Rate menu
 * item. Each test picks a context-menu entry by index, 1 for the sync type and 3 for removal. The
 * row helper lays the list out before it reads the first child, so the views inside that row can
 * be checked.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnelia.gdrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderPairActionsTest {

    private TestDevice device;
    private SyncDatabaseHelper db;
    private MainActivity main;
    private int id;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        device.linkAccount();
        db = new SyncDatabaseHelper(device.app);
        db.insertFolder("/sdcard/Photos", "/Backup", "2026-12-01 10:00:00", 0, -1, "root");
        id = db.getAllFolders().get(0).getId();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        device.close();
    }

    private View row() {
        ListView list = main.findViewById(R.id.nolist);
        // Without populateItems the ListView is never laid out in Robolectric, so getChildAt(0)
        // would have no row to return.
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    @Test
    public void changingTheSyncTypeMarksTheCurrentOneAndStoresTheNew() {
        TestDevice.contextMenu(main, 1);
        View options = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog shows a mark only on the pair's current type, type 0 with bio_confirm_icon,
        // and hides the marks of the other types such as way_down_icon.
        assertEquals(View.VISIBLE, options.findViewById(R.id.bio_confirm_icon).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.way_down_icon).getVisibility());

        // Choosing way_down stores type 5, and the existing row's icon changes to way_down without
        // the activity being rebuilt.
        options.findViewById(R.id.way_down_layout).performClick();

        assertEquals(5, db.getFolderSyncFlag(id));
        assertEquals(R.drawable.way_down,
                shadowOf(((ImageView) row().findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void removingAPairDropsItsPathsAndLogAfterTheConfirmDialog() {
        // A history row and a path row are added for the pair so that removal can be seen to clear
        // all three tables.
        db.insertHistory("a.txt", "/Backup/a.txt", id, true, 0);
        db.insertPath(new HistoryItem(0, "/sdcard/Photos/a.txt",
                new DriveEntry("f1", "root", "a.txt", false, null, "t", "/Backup/a.txt"), id, "1", "t", false));
        TestDevice.contextMenu(main, 3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Removal happens only on the confirm button, after which the deleted toast shows and the
        // empty view is visible because no pair is left.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();

        assertEquals(0, db.getFolderCount());
        assertEquals(0, db.getPathsForFolder(id).size());
        assertEquals(0, db.getHistoryForFolder(id).size());
        assertEquals(main.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void tappingAPairShowsTheLogOfItsLastSync() {
        db.insertHistory("a.txt", "/Backup/a.txt", id, true, 0);
        db.insertHistory("b.txt", "/Backup/b.txt", id, false, 1);
        ListView pairs = main.findViewById(R.id.nolist);
        // The row click starts DetailsActivity, and building that activity from the same intent
        // checks that the intent carries the title and the id it needs.
        pairs.performItemClick(row(), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();

        assertEquals("/Backup", details.getTitle().toString());
        ListView log = details.findViewById(R.id.historylist);
        shadowOf(log).populateItems();
        assertEquals(2, log.getCount());
        // Log rows keep their insertion order: b.txt, with direction 1 and not done, comes second
        // and shows down and no, while a.txt comes first with up and yes.
        View down = log.getChildAt(1);
        assertEquals("/Backup/b.txt", ((TextView) down.findViewById(R.id.path)).getText().toString());
        assertEquals(R.drawable.down, shadowOf(((ImageView) down.findViewById(R.id.direction)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.no, shadowOf(((ImageView) down.findViewById(R.id.result)).getDrawable()).getCreatedFromResId());
        View up = log.getChildAt(0);
        assertEquals(R.drawable.up, shadowOf(((ImageView) up.findViewById(R.id.direction)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.yes, shadowOf(((ImageView) up.findViewById(R.id.result)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rateOpensTheStorePageAndLogsTheEvent() {
        // Menu item 0 is Rate: it opens the market link for the package and logs an analytics
        // event whose message starts with campaign_details.
        shadowOf(main).clickMenuItem(0);

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixnelia.gdrive", store.getDataString());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("campaign_details")));
    }
}
