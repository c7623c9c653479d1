/*
 * Runs the main screen of a folder-sync client. It lists the sync folders stored by
 * SyncDatabaseHelper, starts SyncupService for one folder or for all of them, and shows the
 * service's progress and problems, which arrive as broadcasts. The receiver is registered in
 * onResume and removed in onPause. It writes the latest progress into CommonApp's static fields,
 * so restoreSyncProgress can repaint a row after the list is rebuilt, and it queues conflicts,
 * lost revisions and missing local folders in pendingConflicts. showNextConflict shows queued
 * items one at a time, and conflictChoiceListener turns the user's pick into a stored sync type, a
 * new service start, or both. On launch, a stored account rebuilds the Drive client and checks
 * access in the background; with no stored account, the account picker opens.
 */
package com.ixnelia.gdrivepro;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnelia.gdrive.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the click listener for the add, sync and settings buttons and as the item listener of
 * the folder list. The list also gets a context menu with sync, sync-type and remove entries.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * OAuth2 credential for the full Drive scope. An account name must be set on it before
	 * createDriveService builds the shared CommonApp.driveService.
	 */
	private GoogleAccountCredential credential;

	SharedPreferences prefs;
	NotificationManager notificationManager;

	private ListView folderList;

	private ImageButton addButton;
	private ImageButton syncButton;
	private ImageButton settingsButton;
	/**
	 * Rows read by the last reloadFolders. The adapter shows this same list, so context-menu
	 * positions index into it, and updateSyncProgress edits its items in place.
	 */
	private List<SyncConfig> folders;
	private SyncDatabaseHelper folderStore;
	/**
	 * Replaced by a new adapter on every reloadFolders.
	 */
	SyncListAdapter folderAdapter;
	private AdView adView;
	private FirebaseAnalytics analytics;

	/**
	 * Request code shared by the account picker and the Play services error dialog.
	 * onActivityResult uses 2 for the authorization screen launched by AuthCheckTask.
	 */
	final int defaultRequestCode = 1;
	/**
	 * The five dialogs below are built once in createDialogs and reused. isAnyDialogShowing checks
	 * all five so that queued items never open over one another.
	 */
	AlertDialog conflictDialog;
	AlertDialog cloudDisconnectedDialog;
	AlertDialog networkDialog;
	AlertDialog syncTypeDialog;
	AlertDialog revisionDialog;
	View rootView;
	TextView localFolderText;
	TextView remoteFolderText;
	TextView localRevisionText;
	TextView remoteRevisionText;
	LinearLayout conflictContainer;
	LinearLayout revisionContainer;
	LinearLayout syncTypeContainer;
	ImageView bioConfirmIcon;
	ImageView bioUpIcon;
	ImageView bioDownIcon;
	ImageView wayUpIcon;
	ImageView wayDownIcon;
	ImageView disableIcon;
	LinearLayout bioConfirmLayout;
	LinearLayout twoWayUpLayout;
	LinearLayout twoWayDownLayout;
	LinearLayout wayDownLayout;
	View confirmLine;
	View bioUpLine;
	View bioUpLine2;
	View wayUpLine;
	View wayDownLine;
	/**
	 * First-in-first-out queue of problems reported by the sync service. showNextConflict reads
	 * index 0. The queue is cleared on pause, when the cloud or network is reported unavailable,
	 * and when the user follows either of those dialogs' buttons.
	 */
	private List<ConflictItem> pendingConflicts = new ArrayList<ConflictItem>();
	/**
	 * Item whose dialog is on screen. conflictChoiceListener reads its folder id and name, so it
	 * must stay set until the user picks an option.
	 */
	private ConflictItem currentConflict = null;
	private ListView conflictListView;

	/**
	 * Replaced in onCreate by the stored preference, which is null when no account has been
	 * linked.
	 */
	private String accountName = "";
	private boolean authenticated = false;

	/**
	 * Each row of the sync-type dialog carries its type number as a string tag. The number is
	 * stored for CommonApp.selectedFolder, which the context menu sets just before opening this
	 * dialog, and the list is then reloaded so the row shows the new type.
	 */
	private View.OnClickListener syncTypeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int syncType = Integer.parseInt((String) v.getTag());
			// The dialog is dismissed even when no folder is selected.
			if (CommonApp.selectedFolder != null) {
				folderStore.setFolderSyncFlag(CommonApp.selectedFolder.getId(),
						syncType);
				reloadFolders();
			}
			syncTypeDialog.dismiss();
		}
	};

	/**
	 * Dispatches on the action name, compared without regard to case. Progress and stop events
	 * both write CommonApp's static sync fields before calling updateSyncProgress, so the same
	 * state can be replayed later by restoreSyncProgress.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Drops queued items and shows the relink dialog. If that dialog is already up, it is
			// not shown a second time.
			if (action.equalsIgnoreCase(AppConstants.CLOUD_DISCONNECTED)) {
				pendingConflicts.clear();
				if (!cloudDisconnectedDialog.isShowing()) {
					cloudDisconnectedDialog.show();
				}
			} else if (action.equalsIgnoreCase(AppConstants.NETWORK_NA)) {
				pendingConflicts.clear();
				// The extra chooses between the Wi-Fi text and the general network text. It
				// defaults to false, which gives the general text.
				boolean isWiFi = intent.getBooleanExtra(AppConstants.EXTRA_NETWORK, false);
				showNetworkDialog(isWiFi);
			} else if (action.equalsIgnoreCase(AppConstants.SYNC_UPDATE)) {
				// Missing extras default to folder -1, which matches no row, step -1, counts of 0
				// and uploading true.
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				CommonApp.syncStep = intent.getIntExtra(AppConstants.INTENT_STEP, -1);
				CommonApp.syncNumber = intent.getIntExtra(AppConstants.INTENT_NUMBER, 0);
				CommonApp.syncTotal = intent.getIntExtra(AppConstants.INTENT_TOTAL, 0);
				CommonApp.syncUploading = intent.getBooleanExtra(AppConstants.INTENT_UPLOAD, true);
				CommonApp.syncFileName = intent.getStringExtra(AppConstants.EXTRA_FLAG);
				// Long names keep only their last 15 characters behind an ellipsis. For example, a
				// 20-character name loses its first 5 characters and becomes an 18-character
				// label.
				if (null != CommonApp.syncFileName
						&& CommonApp.syncFileName.length() > 0) {
					int len = CommonApp.syncFileName.length();
					if (len > 15) {
						CommonApp.syncFileName = "..." + CommonApp.syncFileName.substring(len - 15, len);
					}
				}
				
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			} else if (action.equalsIgnoreCase(AppConstants.SYNC_CONFLICT)) {
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				String name = intent.getStringExtra(AppConstants.EXTRA_NAME);
				// Step 1000 ends the folder's syncing state and leaves its status empty.
				CommonApp.syncStep = 1000;
				// Queue types: 1 is a sync conflict, 2 a lost revision, 3 a missing local folder
				// and 4 a cloud operation error. showNextConflict has dialogs for types 1 to 3.
				pendingConflicts.add(new ConflictItem(CommonApp.syncFolderId, name, 1));
				showNextConflict();

				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			} else if (action.equalsIgnoreCase(AppConstants.REVISION_LOST)) {
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				String name = intent.getStringExtra(AppConstants.EXTRA_NAME);
				pendingConflicts.add(new ConflictItem(CommonApp.syncFolderId, name, 2));
				showNextConflict();

				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			} else if (action.equalsIgnoreCase(AppConstants.SDCARD_NA)) {
				// This dialog cannot be cancelled, and its OK button closes the activity.
				showSdcardUnavailableDialog();
				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			} else if (action.equalsIgnoreCase(AppConstants.LOCAL_NA)) {
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				String name = intent.getStringExtra(AppConstants.EXTRA_NAME);
				pendingConflicts.add(new ConflictItem(CommonApp.syncFolderId, name, 3));
				showNextConflict();

				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			} else if (action.equalsIgnoreCase(AppConstants.CLOUD_OPER_ERR)) {
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				String name = intent.getStringExtra(AppConstants.EXTRA_NAME);
				pendingConflicts.add(new ConflictItem(CommonApp.syncFolderId, name, 4));
				showNextConflict();

				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			}
			else if (action.equalsIgnoreCase(AppConstants.SYNC_PATH_LOST)) {
				// A lost path or a disabled folder only ends the row's syncing state. Nothing is
				// queued.
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			}
			else if (action.equalsIgnoreCase(AppConstants.SYNC_DISABLED)) {
				CommonApp.syncFolderId = intent.getIntExtra(AppConstants.EXTRA_ID, -1);
				CommonApp.syncStep = 1000;
				updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
							   CommonApp.syncTotal);
			}
		}
	};

	/**
	 * Attached to the conflict and revision dialogs. Releasing Back closes the dialog without a
	 * choice, so the folder's stored type stays as it was and the next queued item gets its turn.
	 */
	private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_UP) {
				// closed first, or showNextConflict finds the dialog still showing
				dialog.dismiss();
				showNextConflict();
				return true;
			}
			return false;
		}
	};

	/**
	 * Shared by the option rows of both the conflict dialog and the revision dialog. Each row's
	 * tag is the flag number. Both dialogs are closed first, so that showNextConflict at the end
	 * finds none of them showing.
	 */
	private View.OnClickListener conflictChoiceListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (conflictDialog.isShowing()) {
				conflictDialog.dismiss();
			}

			if (revisionDialog.isShowing()) {
				revisionDialog.dismiss();
			}

			int syncFlag = Integer.parseInt((String) v.getTag());

			switch (syncFlag) {
			// Flags 4 and 5 are stored as the folder's lasting type before the service is started
			// with them. Flags 1, 2, 9 and 10 only start the service with that flag for this run.
			case 4:
			case 5:
				folderStore.setFolderSyncFlag(currentConflict.getFolderId(), syncFlag);
				// falls through: the sync is started after the type is stored
			case 1:
			case 2:
			case 9:
			case 10:
				// The service receives the folder id, its name and the chosen flag.
				Intent all = new Intent(MainActivity.this,
						SyncupService.class);
				all.putExtra(AppConstants.EXTRA_ID, currentConflict.getFolderId());
				all.putExtra(AppConstants.EXTRA_NAME, currentConflict.getName());
				all.putExtra(AppConstants.EXTRA_SYNC_FLAG, syncFlag);
				startService(all);
				break;
			// Flag 3 stores the folder as disabled and refreshes the list. No service is started.
			case 3:
				folderStore.setFolderSyncFlag(currentConflict.getFolderId(), syncFlag);
				reloadFolders();
				break;
			}

			showNextConflict();
		}

	};

	/**
	 * Builds a Drive client on the given credential. The root URL comes from the drive.root.url
	 * system property when it is set, and otherwise from the library default.
	 */
	private Drive createDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(
				AndroidHttp.newCompatibleTransport(),
				JacksonFactory.getDefaultInstance(), credential).setApplicationName(
				"GDriveSync").setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Maps a step code to the row's status text and syncing flag. Steps 0 to 6 and 10 mark the row
	 * as syncing. Steps 100 and 999 end syncing and show the stored last sync time, while 1000
	 * ends it with an empty status. These three also reset CommonApp.syncStep to -1, so
	 * restoreSyncProgress will skip it. An id with no row does nothing.
	 */
	private void updateSyncProgress(int step, int folderId,
			String fileName, boolean uploading, int number,
			int total) {
		SyncConfig item = findFolderById(folderId);
		if (item != null) {
			int index = folders.indexOf(item);
			switch (step) {
			// Step 0 uses the step_99 text.
			case 0:
				item.setStatus(getString(R.string.step_99));
				item.setSyncing(true);
				break;
			case 1:
				item.setStatus(getString(R.string.step_1));
				item.setSyncing(true);
				break;
			case 2:
				item.setStatus(getString(R.string.step_2));
				item.setSyncing(true);
				break;
			case 3:
				item.setStatus(getString(R.string.step_3));
				item.setSyncing(true);
				break;
			case 4:
				item.setStatus(getString(R.string.step_4));
				item.setSyncing(true);
				break;
			case 5:
				item.setStatus(getString(R.string.step_5));
				item.setSyncing(true);
				break;
			case 6:
				item.setStatus(getString(R.string.step_6));
				item.setSyncing(true);
				break;
			case 10:// transferring a file
				// The shortened file name is formatted into either the upload text or the download
				// text.
				if (uploading)
					item.setStatus(String.format(getString(R.string.step_upload),
							fileName));
				else
					item.setStatus(String.format(getString(R.string.step_download),
							fileName));
				item.setSyncing(true);
				break;
			case 100:
				item.setSyncing(false);
				item.setStatus(folderStore.getFolderSyncTime(folderId));
				CommonApp.syncStep = -1;
				break;
			case 999:
				item.setSyncing(false);
				item.setStatus(folderStore.getFolderSyncTime(folderId));
				CommonApp.syncStep = -1;
				break;
			case 1000:
				item.setSyncing(false);
				item.setStatus("");
				CommonApp.syncStep = -1;
				break;
			}

			// item is the same object already stored at index, so the list order does not change.
			// The notify call redraws the row.
			folders.set(index, item);
			folderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets a one-shot RTC alarm that broadcasts SYNC_ACTION to SyncReceiver after the given number
	 * of minutes. For example, 60 at 10:00 fires at 11:00. RTC does not wake a sleeping device, so
	 * the broadcast is delivered when the device next wakes.
	 */
	private void scheduleAutoSync(Context context, int minutes) {
		Intent autoSyncIntent = new Intent(AppConstants.SYNC_ACTION);
		Calendar nextTime = Calendar.getInstance();
		nextTime.add(Calendar.MINUTE, minutes);
		autoSyncIntent.setClass(context, SyncReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				autoSyncIntent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the same PendingIntent first means at most one such alarm is pending.
		am.cancel(sender);
		am.set(AlarmManager.RTC, nextTime.getTimeInMillis(), sender);
	}

	/**
	 * Reloads first so that the disabled type just stored for the folder appears in the list. The
	 * OK button only closes the message.
	 */
	private void showLocalNaDialog(String folderName) {
		reloadFolders();
		String message = String.format(getString(R.string.local_na2),
				folderName);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Reuses one dialog and swaps its title and message between Wi-Fi and general network. While
	 * the dialog is showing, further reports are ignored.
	 */
	private void showNetworkDialog(boolean isWiFi) {
		if (!networkDialog.isShowing()) {
			if (isWiFi) {
				networkDialog.setMessage(getString(R.string.wifi_na_info));
				networkDialog.setTitle(R.string.wifi_na);
			} else {
				networkDialog.setMessage(getString(R.string.network_na_info));
				networkDialog.setTitle(R.string.network_na);
			}
			networkDialog.show();
		}
	}

	/**
	 * With FLAG_NO_CREATE, getBroadcast returns null unless a PendingIntent with the same action,
	 * target class and request code 0 already exists. A non-null result therefore means one built
	 * like scheduleAutoSync's is still registered.
	 */
	private boolean isSyncAlarmScheduled(Context context) {
		Intent i = new Intent(AppConstants.SYNC_ACTION);
		i.setClass(context, SyncReceiver.class);
		PendingIntent p = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_NO_CREATE);

		if (p != null)
			return true;

		return false;
	}

	private void showSdcardUnavailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.sdcard_na);
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
				});
		builder.create().show();
	}

	/**
	 * Hides all six check icons, then shows the one for the type: bioConfirmIcon for 0, bioUpIcon
	 * for 1, bioDownIcon for 2, disableIcon for 3, wayUpIcon for 4 and wayDownIcon for 5. Any
	 * other value leaves all six hidden.
	 */
	private void updateSyncTypeIcons(int syncType) {
		bioConfirmIcon.setVisibility(View.GONE);
		bioUpIcon.setVisibility(View.GONE);
		bioDownIcon.setVisibility(View.GONE);
		wayUpIcon.setVisibility(View.GONE);
		wayDownIcon.setVisibility(View.GONE);
		disableIcon.setVisibility(View.GONE);

		switch (syncType) {
		case 0:
			bioConfirmIcon.setVisibility(View.VISIBLE);
			break;
		case 1:
			bioUpIcon.setVisibility(View.VISIBLE);
			break;
		case 2:
			bioDownIcon.setVisibility(View.VISIBLE);
			break;
		case 3:
			disableIcon.setVisibility(View.VISIBLE);
			break;
		case 4:
			wayUpIcon.setVisibility(View.VISIBLE);
			break;
		case 5:
			wayDownIcon.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Linear search of the shown list. Returns null when the id is absent, for example -1 from a
	 * missing extra or a folder that has been deleted.
	 */
	private SyncConfig findFolderById(int id) {
		SyncConfig target = null;
		for (SyncConfig folder : folders) {
			if (folder.getId() == id) {
				target = folder;
				break;
			}
		}

		return target;
	}

	/**
	 * The interval is stored as a string, defaults to 60 minutes and must parse as an int. An
	 * alarm is scheduled only when auto sync is on and no matching PendingIntent exists, so coming
	 * back to this screen does not push an existing alarm later.
	 */
	private void startAutoSync() {
		boolean autosync = prefs.getBoolean("enable_auto_sync", false);
		String timer_interval = prefs.getString("timer_interval", "60");
		int minutes = Integer.parseInt(timer_interval);

		if (autosync) {
			boolean scheduled = isSyncAlarmScheduled(MainActivity.this);
			if (!scheduled) {
				scheduleAutoSync(MainActivity.this, minutes);
			}
		}
	}

	/**
	 * A step above -1 means a step has been received and not yet ended by 100, 999 or 1000.
	 * reloadFolders creates fresh items with no status, so replaying the step restores the row's
	 * progress text.
	 */
	private void restoreSyncProgress() {
		if (CommonApp.syncStep > -1) {
			updateSyncProgress(CommonApp.syncStep, CommonApp.syncFolderId, CommonApp.syncFileName, CommonApp.syncUploading, CommonApp.syncNumber,
								   CommonApp.syncTotal);
		}
	}

	/**
	 * Builds the five reusable dialogs and binds the view fields. It must run before the receiver
	 * is registered or any show method runs, because those use these fields. The conflict layout
	 * and the sync-type layout both have rows with the ids way_up_layout, way_down_layout and
	 * disable_layout. Each is looked up in its own inflated view, so each gets its own listener.
	 */
	private void createDialogs() {
		conflictDialog = new AlertDialog.Builder(MainActivity.this).create();
		LayoutInflater factory = LayoutInflater.from(conflictDialog
				.getContext());
		View contentView = factory.inflate(R.layout.conflict_option, null);
		conflictDialog.setTitle(R.string.conflict_detected);
		conflictDialog.setView(contentView);
		// Back is handled by backKeyListener, which moves on to the next queued item instead of
		// only closing the dialog.
		conflictDialog.setCancelable(true);
		conflictDialog.setOnKeyListener(backKeyListener);
		localFolderText = (TextView) contentView
				.findViewById(R.id.local_folder);
		remoteFolderText = (TextView) contentView
				.findViewById(R.id.remote_folder);

		LinearLayout ll = (LinearLayout) contentView
				.findViewById(R.id.way_up_layout);
		ll.setOnClickListener(conflictChoiceListener);
		ll = (LinearLayout) contentView.findViewById(R.id.way_down_layout);
		ll.setOnClickListener(conflictChoiceListener);
		ll = (LinearLayout) contentView.findViewById(R.id.disable_layout);
		ll.setOnClickListener(conflictChoiceListener);

		conflictListView = (ListView) contentView
				.findViewById(R.id.conflictlist);
		// Create revision warning dialog
		revisionDialog = new AlertDialog.Builder(MainActivity.this).create();
		factory = LayoutInflater.from(revisionDialog.getContext());
		contentView = factory.inflate(R.layout.revision_option, null);
		revisionDialog.setTitle(R.string.revision_info_missing);
		revisionDialog.setView(contentView);
		revisionDialog.setCancelable(true);
		revisionDialog.setOnKeyListener(backKeyListener);
		localRevisionText = (TextView) contentView
				.findViewById(R.id.local_folder);
		remoteRevisionText = (TextView) contentView
				.findViewById(R.id.remote_folder);

		ll = (LinearLayout) contentView.findViewById(R.id.up_layout);
		ll.setOnClickListener(conflictChoiceListener);
		ll = (LinearLayout) contentView.findViewById(R.id.down_layout);
		ll.setOnClickListener(conflictChoiceListener);
		ll = (LinearLayout) contentView.findViewById(R.id.skip_layout);
		ll.setOnClickListener(conflictChoiceListener);

		syncTypeDialog = new AlertDialog.Builder(MainActivity.this).create();
		factory = LayoutInflater.from(syncTypeDialog.getContext());
		contentView = factory.inflate(R.layout.sync_type_option, null);
		syncTypeDialog.setView(contentView);
		syncTypeDialog.setTitle(R.string.tv_sync_type);
		syncTypeDialog.setCancelable(true);
		bioConfirmIcon = (ImageView) contentView
				.findViewById(R.id.bio_confirm_icon);
		bioUpIcon = (ImageView) contentView.findViewById(R.id.bio_up_icon);
		bioDownIcon = (ImageView) contentView.findViewById(R.id.bio_down_icon);
		wayUpIcon = (ImageView) contentView.findViewById(R.id.way_up_icon);
		wayDownIcon = (ImageView) contentView.findViewById(R.id.way_down_icon);
		disableIcon = (ImageView) contentView.findViewById(R.id.disable_icon);

		bioConfirmLayout = (LinearLayout) contentView
				.findViewById(R.id.bio_confirm_layout);
		bioConfirmLayout.setOnClickListener(syncTypeClickListener);
		twoWayUpLayout = (LinearLayout) contentView
				.findViewById(R.id.two_way_up_layout);
		twoWayUpLayout.setOnClickListener(syncTypeClickListener);
		twoWayDownLayout = (LinearLayout) contentView
				.findViewById(R.id.two_way_down_layout);
		twoWayDownLayout.setOnClickListener(syncTypeClickListener);
		ll = (LinearLayout) contentView.findViewById(R.id.way_up_layout);
		ll.setOnClickListener(syncTypeClickListener);
		wayDownLayout = (LinearLayout) contentView
				.findViewById(R.id.way_down_layout);
		wayDownLayout.setOnClickListener(syncTypeClickListener);
		ll = (LinearLayout) contentView.findViewById(R.id.disable_layout);
		ll.setOnClickListener(syncTypeClickListener);

		confirmLine = contentView.findViewById(R.id.bio_confirm_line);
		bioUpLine = contentView.findViewById(R.id.bio_up_line);
		bioUpLine2 = contentView.findViewById(R.id.bio_up_line);
		wayUpLine = contentView.findViewById(R.id.way_up_line);
		wayDownLine = contentView.findViewById(R.id.way_down_line);

		// Relink dialog: its button opens the account picker and drops the queued items.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.cloud_discnnected)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(R.string.cloud_info)
				.setPositiveButton(R.string.link_cloud,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								chooseAccount();
								pendingConflicts.clear();
							}
						});

		cloudDisconnectedDialog = builder.create();

		builder = new AlertDialog.Builder(MainActivity.this);
		// Network dialog: its title and message are set by showNetworkDialog each time before it
		// is shown.
		builder.setTitle(R.string.network_na)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.check_network,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(
										Settings.ACTION_SETTINGS));
								pendingConflicts.clear();
							}
						});

		networkDialog = builder.create();
	}

	private void populateConflictList() {
		// A new adapter over CommonApp.syncTasks is created each time the conflict dialog is about
		// to show, so the list reflects the current task list.
		ConflictAdapter adapter = new ConflictAdapter(
				MainActivity.this, CommonApp.syncTasks);
		conflictListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Acts only when none of the five reusable dialogs is showing, so queued items wait until the
	 * current one closes. Each handled type is removed from the queue before its dialog opens, and
	 * currentConflict keeps it for the choice listener.
	 */
	private void showNextConflict() {
		if (!isAnyDialogShowing() && pendingConflicts.size() != 0) {
			currentConflict = pendingConflicts.get(0);
			if (currentConflict != null) {
				int conflictType = currentConflict.getType();
				SyncConfig folder = findFolderById(currentConflict
						.getFolderId());
				if (folder != null) {
					String local = folder.getLocalPath();
					String remote = folder.getRemotePath();
					switch (conflictType) {
					case 1:
						localFolderText.setText(local);
						remoteFolderText.setText(remote);
						conflictDialog.setTitle(R.string.conflict_detected);
						populateConflictList();
						pendingConflicts.remove(0);
						conflictDialog.show();
						break;
					case 2:
						localRevisionText.setText(local);
						remoteRevisionText.setText(remote);
						revisionDialog
								.setTitle(R.string.revision_info_missing);
						pendingConflicts.remove(0);
						revisionDialog.show();
						break;
					case 3:
						// A missing local folder is stored as disabled, flag 3, before the user is
						// told.
						folderStore.setFolderSyncFlag(currentConflict.getFolderId(),
								3);
						String folderName = currentConflict
								.getName();
						pendingConflicts.remove(0);
						showLocalNaDialog(folderName);
						break;
					}
				}
			}
		}
	}

	/**
	 * Opens the account picker only when Play services reports SUCCESS. Otherwise it shows the
	 * services' own error dialog with the same request code.
	 */
	private void chooseAccount() {
		int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (error) {
		case ConnectionResult.SUCCESS:
			Intent accountSelectIntent = credential.newChooseAccountIntent();
			startActivityForResult(accountSelectIntent, defaultRequestCode);
			break;
		default:
			// If Google Play services is not available.
			GooglePlayServicesUtil.getErrorDialog(error, this,
					defaultRequestCode).show();
			break;
		}
	}

	/**
	 * Sends one service start per stored folder whose type is not 3, the disabled type. It reads
	 * fresh rows from the database rather than the shown list. When nothing was started, it offers
	 * to add a folder, or to link an account first if none is stored.
	 */
	private void syncAllFolders() {
		int count = 0;
		List<SyncConfig> folders = folderStore.getAllFolders();
		for (SyncConfig folder : folders) {
			if (folder.getSyncType() == 3)
				continue;
			Intent all = new Intent(MainActivity.this, SyncupService.class);
			all.putExtra(AppConstants.EXTRA_ID, folder.getId());
			all.putExtra(AppConstants.EXTRA_NAME, folder.getRemotePath());
			startService(all);
			count++;
		}

		if (count == 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.sync_skipped)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.empty_sync_list)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (isAccountLinked()) {
										startActivity(new Intent(
												MainActivity.this,
												AddFolderActivity.class));
									} else {
										chooseAccount();
									}
								}
							}).show();
		}
	}

	/**
	 * Only the five reusable dialogs are counted. One-off dialogs, such as the local-folder notice
	 * or the delete confirmation, are not.
	 */
	private boolean isAnyDialogShowing() {
		return (conflictDialog.isShowing() || cloudDisconnectedDialog
				.isShowing()) || networkDialog.isShowing()
				|| syncTypeDialog.isShowing()
				|| revisionDialog.isShowing();
	}

	/**
	 * An account counts as linked once any name is stored under PREF_ACCOUNT.
	 */
	private boolean isAccountLinked() {
		return prefs.getString(AppConstants.PREF_ACCOUNT, null) != null;
	}

	/**
	 * Request 1, from the picker, stores the account, rebuilds the shared Drive client and starts
	 * an access check unless access is already recorded. Request 2, from the authorization screen,
	 * records access when the user accepted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case defaultRequestCode:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					// The name is stored before the client is built, so onCreate finds it on the
					// next launch.
					prefs.edit().putString(AppConstants.PREF_ACCOUNT, accountName).commit();
					credential.setSelectedAccountName(accountName);
					CommonApp.driveService = createDriveService(credential);
					if (!prefs.getBoolean(AppConstants.PREF_AUTHENTICATED, false)) {
						// Before read/write to GDrive, check if user authorized
						// this App to use GDrtive permission
						AuthCheckTask authTask = new AuthCheckTask();
						authTask.execute();
					}
					Toast.makeText(this, R.string.link_success,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// falls through when no account data was returned
		case 2:
			// Receiving a result from the authorization flow
			if (resultCode == RESULT_OK) {
				// Stored so that onCreate and onActivityResult skip AuthCheckTask from now on.
				prefs.edit().putBoolean(AppConstants.PREF_AUTHENTICATED, true).commit();
				Toast.makeText(this, R.string.auth_success, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Adding a folder needs a linked account, so without one the picker opens instead.
		switch (view.getId()) {
		case R.id.add:
			if (isAccountLinked())
				startActivity(new Intent(this, AddFolderActivity.class));
			else {
				chooseAccount();
			}
			break;

		case R.id.sync:
			syncAllFolders();
			break;

		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}
	}

	/**
	 * The menu ids 0, 1 and 3 match those added in onCreateContextMenu. The position indexes into
	 * folders, which is the list the adapter shows.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		int position = info.position;
		SyncConfig selectedFolder = folders.get(position);
		switch (menuItemIndex) {
		case 0:
			// manual sync
			Intent syncIntent = new Intent(MainActivity.this,
					SyncupService.class);
			syncIntent.putExtra(AppConstants.EXTRA_ID, selectedFolder.getId());
			syncIntent.putExtra(AppConstants.EXTRA_NAME, selectedFolder.getRemotePath());
			startService(syncIntent);
			break;
		case 1:
			// The sync-type dialog opens only when no other reusable dialog is up. For local paths
			// under the SD card path, every option row is shown. For other paths, the confirm,
			// two-way up, two-way down and one-way down rows and their divider lines are hidden,
			// which leaves one-way up and disable.
			if (isAnyDialogShowing() == false) {
				CommonApp.selectedFolder = selectedFolder;
				updateSyncTypeIcons(CommonApp.selectedFolder.getSyncType());
				if (selectedFolder.getLocalPath().startsWith(AppConstants.getSdCardPath())) {
					bioConfirmLayout.setVisibility(View.VISIBLE);
					twoWayUpLayout.setVisibility(View.VISIBLE);
					twoWayDownLayout.setVisibility(View.VISIBLE);
					wayDownLayout.setVisibility(View.VISIBLE);
					confirmLine.setVisibility(View.VISIBLE);
					bioUpLine.setVisibility(View.VISIBLE);
					bioUpLine2.setVisibility(View.VISIBLE);
					wayDownLine.setVisibility(View.VISIBLE);
				} else {
					bioConfirmLayout.setVisibility(View.GONE);
					twoWayUpLayout.setVisibility(View.GONE);
					twoWayDownLayout.setVisibility(View.GONE);
					wayDownLayout.setVisibility(View.GONE);
					confirmLine.setVisibility(View.GONE);
					bioUpLine.setVisibility(View.GONE);
					bioUpLine2.setVisibility(View.GONE);
					wayDownLine.setVisibility(View.GONE);
				}
				syncTypeDialog.show();
			}
			break;
		case 3:
			confirmDelete(selectedFolder.getId());
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences and dialogs are set up before chooseAccount or AuthCheckTask can need them.
		// The credential exists before any account name is set on it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TextView empty = (TextView) findViewById(R.id.empty);

		folderList = (ListView) findViewById(R.id.nolist);
		folderList.setEmptyView(empty);
		folderList.setOnItemClickListener(this);
		registerForContextMenu(folderList);

		addButton = (ImageButton) findViewById(R.id.add);
		syncButton = (ImageButton) findViewById(R.id.sync);
		settingsButton = (ImageButton) findViewById(R.id.settings);

		addButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		createDialogs();
		folderStore = new SyncDatabaseHelper(this);

		accountName = prefs.getString(AppConstants.PREF_ACCOUNT, null);
		authenticated = prefs.getBoolean(AppConstants.PREF_AUTHENTICATED, false);

		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList(DriveScopes.DRIVE));

		// A stored account rebuilds the Drive client at once. When access has not yet been
		// recorded, it is checked in the background.
		if (accountName != null && accountName.length() > 0) {
			credential.setSelectedAccountName(accountName);
			CommonApp.driveService = createDriveService(credential);
			if (!authenticated) {
				// Before read/write to GDrive, check if user authorized this
				// App to use GDrtive permission
				AuthCheckTask authTask = new AuthCheckTask();
				authTask.execute();
			}
		} else
			chooseAccount();

		// A banner ad is created in code, appended to the end of mainLayout and then loaded.
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE").build();

		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout.addView(adView);
		adView.loadAd(adRequest);

		analytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each item's id equals its order: 0 is sync, 1 is sync type and 3 is remove.
		// onContextItemSelected switches on these ids.
		menu.setHeaderTitle(R.string.folder_operation);
		menu.add(0, 0, 0, R.string.sync);
		menu.add(0, 1, 1, R.string.tv_noskip);
		menu.add(0, 3, 3, R.string.remove);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 0 is the only options item and is handled in onOptionsItemSelected.
		MenuItem item = menu.add(0, 0, 0, R.string.rate);
		item.setIcon(R.drawable.rate);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row id, cast to int, is used as the index into folders.
		int listIndex = (int) id;
		SyncConfig selectedFolder = folders.get(listIndex);
		Intent intent = new Intent(MainActivity.this, DetailsActivity.class);
		intent.putExtra(AppConstants.EXTRA_ID, selectedFolder.getId());
		intent.putExtra(AppConstants.EXTRA_NAME, selectedFolder.getRemotePath());
		startActivity(intent);
	}

	/**
	 * After confirmation, deletes the folder's path rows and history rows before the folder row
	 * itself, then reloads the list. Cancel does nothing.
	 */
	public void confirmDelete(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete)
				.setMessage(R.string.delete_confirm)
				.setIcon(R.drawable.uninstall)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								folderStore.deletePathsForFolder(id);
								folderStore.deleteHistoryForFolder(id);
								folderStore.deleteFolder(id);
								reloadFolders();
								Toast.makeText(MainActivity.this,
										R.string.deleted, Toast.LENGTH_SHORT)
										.show();
							}
						}).setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case 0:
			// Opens the app's store page and logs an analytics event for it. Any other item goes
			// to the default handling.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.ixnelia.gdrive"));
			startActivity(marketIntent);
			handled = true;
			Bundle bundle = new Bundle();
			bundle.putString("character", "rate");
			analytics.logEvent("campaign_details", bundle);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Reads every row again and installs a new adapter. Earlier SyncConfig objects no longer
	 * belong to the list, and statuses set by updateSyncProgress are lost until
	 * restoreSyncProgress replays the last step.
	 */
	public void reloadFolders() {
		folders = folderStore.getAllFolders();
		folderAdapter = new SyncListAdapter(MainActivity.this, folders);
		folderList.setAdapter(folderAdapter);
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		// While paused, this screen receives no sync broadcasts, and queued items are dropped.
		unregisterReceiver(syncReceiver);
		pendingConflicts.clear();
		// a conflict whose dialog stays open keeps its item for the choice made on return
		if (!conflictDialog.isShowing() && !revisionDialog.isShowing()) {
			currentConflict = null;
		}
	}

	@Override
	protected void onResume() {
		// The receiver is registered before the list reloads, so events that arrive during the
		// reload are handled.
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(AppConstants.CLOUD_DISCONNECTED);
		filter.addAction(AppConstants.NETWORK_NA);
		filter.addAction(AppConstants.CLOUD_EMPTY);
		filter.addAction(AppConstants.SYNC_CONFLICT);
		filter.addAction(AppConstants.REVISION_LOST);
		filter.addAction(AppConstants.SYNC_UPDATE);
		filter.addAction(AppConstants.SDCARD_NA);
		filter.addAction(AppConstants.LOCAL_NA);
		filter.addAction(AppConstants.SYNC_DISABLED);
		filter.addAction(AppConstants.SYNC_PATH_LOST);
		registerReceiver(syncReceiver, filter);

		if (folders != null) {
			// Empties the old list, which the previous adapter still holds, before it is replaced.
			folders.clear();
		}

		reloadFolders();

		startAutoSync();

		restoreSyncProgress();

		if (adView != null) {
			adView.resume();
		}

		Bundle bundle = new Bundle();
		bundle.putString("character", "onResume");
		analytics.logEvent("app_open", bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Lists Drive folders in the background to learn whether the account has granted access. A
	 * recoverable auth failure keeps the consent intent, which onPostExecute launches with request
	 * code 2. Full success records access. Other I/O failures broadcast CLOUD_DISCONNECTED, which
	 * the receiver shows as the relink dialog.
	 */
	public class AuthCheckTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set on the background thread and read in onPostExecute on the main thread.
		 */
		private Intent authIntent;

		/**
		 * Pages through the non-trashed folders in the root until the next-page token is null or
		 * empty. Only reaching the end counts as recorded access. A recoverable auth exception
		 * returns true, so no disconnect is broadcast and the consent screen decides instead.
		 */
		private boolean checkDriveAccess() {
			try {
				// Get file list request.
				Drive.Files.List request = CommonApp.driveService
						.files()
						.list()
						.setQ(
								"'root' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'");
				if (request == null) {
					return false;
				}
				do {
					try {
						FileList files = request.execute();
						files.getItems();
						request.setPageToken(files.getNextPageToken());
					} catch (UserRecoverableAuthIOException e) {
						authIntent = e.getIntent();
						return true;
					} catch (IOException e) {
						// A failed page stops the loop and counts as no access.
						request.setPageToken(null);
						return false;
					}
				} while (request.getPageToken() != null
						&& request.getPageToken().length() > 0);

				prefs.edit().putBoolean(AppConstants.PREF_AUTHENTICATED, true).commit();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only a false result from checkDriveAccess broadcasts a disconnect.
			if (!checkDriveAccess()) {
				sendBroadcast(new Intent()
						.setAction(AppConstants.CLOUD_DISCONNECTED));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so the consent screen is started from the activity, and its
			// result returns as request code 2.
			if (authIntent != null) {
				MainActivity.this.startActivityForResult(authIntent, 2);
			}
			super.onPostExecute(result);
		}
	}
}
