/*
 * Checks how MainActivity shows stored pairs. One upload-only pair with auto sync on fills a row
 * with both paths, the last-sync text, the auto-sync note and the way_up icon, and with no pairs
 * the empty view shows instead. The test uses the application's own helper and preferences
 * directly.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixnelia.gdrive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsStoredFolderPairs() {
        SyncDatabaseHelper db = new SyncDatabaseHelper(RuntimeEnvironment.getApplication());
        // Type 4 is upload only, which is why way_up is expected, and the stored time string
        // becomes the row's Last sync text.
        db.insertFolder("/sdcard/Photos", "/Backup/Photos", "2026-12-01 10:00:00", 4, -1, "id1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_auto_sync", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.nolist);
        // The list must be laid out before getChildAt(0) can return the first pair's row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);

        assertEquals(1, list.getCount());
        assertEquals("/sdcard/Photos", ((TextView) row.findViewById(R.id.syncPairLocalFolder)).getText().toString());
        assertEquals("/Backup/Photos", ((TextView) row.findViewById(R.id.syncPairDropboxFolder)).getText().toString());
        assertEquals("Last sync: 2026-12-01 10:00:00", ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals("Auto sync on", ((TextView) row.findViewById(R.id.info)).getText().toString());
        assertEquals(R.drawable.way_up, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void showsEmptyTextWithoutFolderPairs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored the list has no rows, and the empty view, hidden in the other test,
        // is visible.
        assertEquals(0, ((ListView) activity.findViewById(R.id.nolist)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
