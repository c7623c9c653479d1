package com.ixnelia.gdrivepro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import drivestandin.DriveStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/**
 * The device's part for runs and tests under Robolectric: a Google account on the AccountManager,
 * Google Play services, Wi-Fi, mounted external storage, the Drive stand-in with drive.root.url
 * pointing at it, and the system's running of the services that the app starts.
 */
class TestDevice {

    static final String ACCOUNT = "user@example.com";

    final Application app = RuntimeEnvironment.getApplication();
    final DriveStandIn drive;

    TestDevice() throws IOException {
        drive = DriveStandIn.start();
        System.setProperty("drive.root.url", drive.url());
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run their background part at once, their result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CommonApp.driveService = null;
        CommonApp.folderCache.clear();
        CommonApp.syncTasks.clear();
        CommonApp.syncStep = -1;
    }

    /** The state that linking an account leaves behind. */
    void linkAccount() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("account", ACCOUNT).putBoolean("authenticated", true).commit();
    }

    /** Connects the network of the given type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), or none with -1. */
    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        boolean wifi = type == ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs every service that the app has started, as the system would, then the main looper. */
    void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(SyncupService.class, intent).create().get().onHandleIntent(intent);
            idle();
        }
    }

    /** A tap on the preference's row in a settings screen's list. */
    static Preference clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** An item of the context menu of the main screen's first folder pair. */
    static void contextMenu(MainActivity main, int itemId) {
        main.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public AdapterView.AdapterContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Drive client of another device of the same user, to put files on Drive and read them. */
    Drive otherClient() {
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer other-device"))
                .setRootUrl(drive.url()).setApplicationName("test").build();
    }

    void close() {
        drive.stop();
        System.clearProperty("drive.root.url");
    }
}
