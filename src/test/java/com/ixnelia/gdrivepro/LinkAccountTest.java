/*
 * Covers linking an account on first start. MainActivity starts the account chooser for com.google
 * accounts with request code 1, and the chosen name is then checked against Drive. On success the
 * account name and the authenticated flag are stored and the link_success toast shows, while a
 * failed Drive check shows the disconnected dialog instead. With the Play services package
 * removed, an error dialog shows and no chooser starts.
 */
package com.ixnelia.gdrivepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnelia.gdrive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkAccountTest {

    private TestDevice device;

    @Before
    public void setUp() throws Exception {
        device = new TestDevice();
    }

    @After
    public void tearDown() {
        device.close();
    }

    /** First start: the chooser asks for an account, and the one chosen is checked on Drive. */
    private MainActivity chooseAccountOnFirstStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // Only the components are compared: the chooser must resolve to the same activity as an
        // intent that AccountManager.newChooseAccountIntent builds.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
                null, null, null, null).getComponent(), chooser.intent.getComponent());
        // This hands back the result the chooser would give, and idle lets the Drive check finish
        // before the caller asserts.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, TestDevice.ACCOUNT));
        TestDevice.idle();
        return activity;
    }

    @Test
    public void linksTheChosenAccountThroughTheDriveCheck() {
        MainActivity activity = chooseAccountOnFirstStart();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(TestDevice.ACCOUNT, prefs.getString("account", null));
        assertTrue(prefs.getBoolean("authenticated", false));
        assertEquals(activity.getString(R.string.link_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDriveCheckShowsTheDisconnectedDialog() {
        // With device.drive stopped, the Drive check fails, so authenticated stays false and the
        // latest dialog carries the cloud_discnnected title.
        device.drive.stop();
        MainActivity activity = chooseAccountOnFirstStart();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cloud_discnnected), shadowOf(dialog).getTitle().toString());
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("authenticated", false));
    }

    @Test
    public void withoutPlayServicesTheirErrorDialogShows() {
        // Removing the Play services package makes the start-up check show an error dialog with
        // code 1 and start no account chooser.
        shadowOf(device.app.getPackageManager()).removePackage("com.google.android.gms");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services error 1", shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
