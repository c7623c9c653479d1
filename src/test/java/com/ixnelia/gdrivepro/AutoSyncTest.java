/*
 * Checks the auto-sync chain. With enable_auto_sync on and timer_interval at 30, a boot broadcast
 * arms one alarm 30 minutes ahead; firing it starts the sync service for the enabled pair and arms
 * the next alarm. With the preference off, neither a boot broadcast nor a SYNC_ACTION broadcast
 * sent straight to SyncReceiver schedules an alarm or starts a service.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {

    private TestDevice device;
    private SyncDatabaseHelper db;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        device.linkAccount();
        db = new SyncDatabaseHelper(device.app);
        alarms = (AlarmManager) device.app.getSystemService(AlarmManager.class);
        File local = new File(Environment.getExternalStorageDirectory(), "Sync");
        new File(local, "sub").mkdirs();
        // Both pairs use the same local folder and the Drive root: the first has type 3, disabled,
        // and the second type 0, two-way asking on conflict.
        db.insertFolder(local.getPath(), "/", "", 3, -1, "root");
        db.insertFolder(local.getPath(), "/", "", 0, -1, "root");
    }

    @After
    public void tearDown() {
        device.close();
    }

    private void setAutoSync(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putBoolean("enable_auto_sync", enabled).putString("timer_interval", "30").commit();
    }

    private void assertArmedIn30Minutes(long before) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The trigger time must lie between 30 minutes after the moment taken before the broadcast
        // and 30 minutes after now, which allows for the time spent in between, and exactly one
        // alarm may be scheduled.
        assertTrue(alarm.triggerAtTime >= before + 30 * 60000L && alarm.triggerAtTime <= System.currentTimeMillis() + 30 * 60000L);
    }

    @Test
    public void bootArmsTheAlarmWhichSyncsEveryEnabledPairAndArmsTheNext() {
        setAutoSync(true);
        long before = System.currentTimeMillis();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestDevice.idle();
        assertArmedIn30Minutes(before);

        before = System.currentTimeMillis();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        TestDevice.idle();
        Intent started = shadowOf(device.app).peekNextStartedService();
        // The started service carries the id of the second pair, the type-0 one, so the disabled
        // first pair gets no start.
        assertEquals(db.getAllFolders().get(1).getId(), started.getIntExtra("id", -1));
        assertArmedIn30Minutes(before);
        device.runStartedServices();
        // After the service runs, the pair has one stored path, which matches the single subfolder
        // sub in its local folder, and no further service start is queued.
        assertEquals(1, db.getPathsForFolder(started.getIntExtra("id", -1)).size());
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void withAutoSyncOffNeitherBootNorTheAlarmDoesAnything() {
        setAutoSync(false);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        device.app.sendBroadcast(new Intent(AppConstants.SYNC_ACTION).setClass(device.app, SyncReceiver.class));
        TestDevice.idle();

        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNull(shadowOf(device.app).getNextStartedService());
    }
}
