/*
 * Robolectric tests of the settings screen, opened the way a user reaches it, from the main
 * screen's settings button. Each test taps preference rows by key through
 * TestDevice.clickPreference, which also runs the main looper. It then checks what the tap left
 * behind: stored preferences, scheduled alarms, posted notifications, dialogs, toasts or started
 * activities. setUp builds a fresh TestDevice and tearDown closes it, so every test starts with
 * the account, network and storage that TestDevice sets up.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixnelia.gdrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Built anew for each test; its constructor resets CommonApp's static caches and starts the
     * Drive server, so close() in tearDown must run after every test.
     */
    private TestDevice device;
    private SharedPreferences prefs;
    private AlarmManager alarms;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
        // The default shared preferences are the store the settings screen writes, so the
        // assertions read exactly what a tap saved.
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        alarms = (AlarmManager) device.app.getSystemService(AlarmManager.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /** Opens Settings from the main screen's settings button. */
    private void openSettings() {
        // SettingsActivity is built from the intent the settings button started, so the test
        // exercises whatever that button launches, extras included.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the tapped Preference so a test can read its summary afterwards; clickPreference
     * throws AssertionError when no row has the key.
     */
    private Preference click(String key) {
        return TestDevice.clickPreference(settings, key);
    }

    @Test
    public void autoSyncAndItsIntervalArmOrCancelTheAlarm() {
        openSettings();
        // Taken before the tap, so it is a lower bound for the alarm: the first check expects a
        // trigger at least 60 minutes out (60 * 60000 = 3,600,000 ms).
        long before = System.currentTimeMillis();
        click("enable_auto_sync");
        assertTrue(prefs.getBoolean("enable_auto_sync", false));
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime >= before + 60 * 60000L);

        Preference interval = click("timer_interval");
        // List item 0 stores "15", and the alarm must be re-armed from about now: the trigger must
        // lie between before + 900,000 and before + 960,000 ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestDevice.idle();
        assertEquals("15", prefs.getString("timer_interval", null));
        assertEquals("15 minutes", interval.getSummary().toString());
        long trigger = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(trigger < before + 16 * 60000L && trigger >= before + 15 * 60000L);

        // A second tap turns auto sync off, which must leave no scheduled alarm at all.
        click("enable_auto_sync");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void notificationsOffCancelsTheShownOnesAndWifiOnlyIsStored() {
        // Turned on before the screen opens so the tap turns it off, and a notification is posted
        // so its cancellation can be seen.
        prefs.edit().putBoolean("enable_notify", true).commit();
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        openSettings();

        click("enable_notify");
        assertFalse(prefs.getBoolean("enable_notify", true));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        click("wifi_only");
        // The default passed here is true, so this only passes when the tap stored false.
        assertFalse(prefs.getBoolean("wifi_only", true));
    }

    @Test
    public void linkEntryLinksAnAccountAndUnlinksAfterItsConfirmDialog() {
        openSettings();
        // With no account linked, this entry starts the account chooser with request code 1; the
        // result is answered with the device's account name.
        click("unlink_cloud");
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, TestDevice.ACCOUNT));
        TestDevice.idle();
        assertEquals(TestDevice.ACCOUNT, prefs.getString("account", null));
        assertTrue(prefs.getBoolean("authenticated", false));
        // Once linked, the same entry's title switches to the unlink text.
        assertEquals(settings.getString(R.string.unlink_cloud), settings.findPreference("unlink_cloud").getTitle().toString());

        // Auto sync is turned on first, so the emptiness check below also proves that unlinking
        // clears keys beyond the account ones.
        prefs.edit().putBoolean("enable_auto_sync", true).commit();
        click("unlink_cloud");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(settings.getString(R.string.unlink_cloud_done), ShadowToast.getTextOfLatestToast());
        assertEquals(settings.getString(R.string.link_cloud), settings.findPreference("unlink_cloud").getTitle().toString());
    }

    @Test
    public void linkEntryWithoutPlayServicesShowsTheirErrorDialog() {
        openSettings();
        // Removing the Play services package that TestDevice installed makes the link entry show
        // Play services' own error dialog instead of the chooser.
        shadowOf(device.app.getPackageManager()).removePackage("com.google.android.gms");
        click("unlink_cloud");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services error 1", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void helpPrivacyAndMoreApps() throws Exception {
        openSettings();
        click("show_help");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The expected help text is the help.txt asset read as UTF-8, compared with the about
        // dialog's text view.
        String help = new String(settings.getAssets().open("help.txt").readAllBytes(), "UTF-8");
        assertEquals(help, ((TextView) shadowOf(about).getView().findViewById(R.id.text_about)).getText().toString());

        click("show_privacy");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        click("show_more");
        // The more-apps entry is checked only through its log line under that tag, whose message
        // must start with "showBubble".
        assertTrue(ShadowLog.getLogsForTag("Appnext").stream().anyMatch(log -> log.msg.startsWith("showBubble")));
    }
}
