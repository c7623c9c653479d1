/*
 * Lets the user pick a pair of folders to sync in two steps. First comes a local directory,
 * starting at the storage path. Then comes a Google Drive folder, after which a dialog picks the
 * sync type and the pair is stored through SyncDatabaseHelper. The sourceMode flag decides which
 * side the list, item clicks, the create-folder dialog, the select button and the back key act on.
 * Drive listings are read from the shared CommonApp.folderCache. On a miss, FolderLoadTask fetches
 * them in the background, fills the cache and calls openFolder again. pathStack keeps the visited
 * Drive folder ids so navigateBack can reopen the parent.
 */
package com.ixnelia.gdrivepro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnelia.gdrive.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class AddFolderActivity extends AppCompatActivity implements View.OnClickListener {

	TextView currentDirText;
	ListView folderlist;
	View bioConfirmLine;
	View bioUpLine;
	View bioUpLineCopy;
	View wayUpLine;
	View wayDownLine;
	LinearLayout bioConfirmLayout;
	LinearLayout twoWayUpLayout;
	LinearLayout twoWayDownLayout;
	LinearLayout wayDownLayout;
	ImageView storageIcon;
	TextView introText;
	SyncDatabaseHelper syncManager;
	SharedPreferences prefs;

	AlertDialog syncTypeDialog;
	
	private ImageButton addFolderButton;
	private Button selectButton;
	private ImageButton cancelButton;
	/**
	 * Local directory shown on the source side; it only changes when listDirectory manages to list
	 * the new directory.
	 */
	private File currentDir = null;
	private String rootPath = "/";
	/**
	 * The back key finishes the activity, and the parent entry is left out, only when currentDir
	 * is this path. That is the file-system root, not rootPath.
	 */
	private String rootDir = "/";
	/**
	 * Drive path built by joining folder titles with "/", such as "/Docs/Work"; it is stored as
	 * the destination path.
	 */
	String currentPath = "/";
	/**
	 * Stays null until a Drive folder is opened; "root" marks the Drive root, where there is no
	 * parent entry.
	 */
	String currentFolderId = null;
	/**
	 * Drive folder ids from root to the current folder; the current folder's id is on top once its
	 * listing has been shown.
	 */
	Stack<String> pathStack = null;
	DriveHelper driveClient = null;
	/**
	 * Set false when a Drive listing could not be fetched; confirmSelection then ends the activity
	 * with a failure message instead of saving.
	 */
	boolean networkOk = true;
	/**
	 * Backs the list adapter on both sides. Index 0 holds the parent entry whenever the current
	 * folder is not a root, which is why both click handlers treat position 0 specially.
	 */
	private List<DriveEntry> items = new ArrayList<>();
	private boolean sourceMode;
	private String syncSourcePath = null;
	private String syncDestPath = null;
	private String syncDestFolderId = null;

	/**
	 * Hidden directories (dot-prefixed names) and all plain files are left out of the local
	 * listing.
	 */
	public static FileFilter directoryFilter () {
		return new FileFilter () {
			@Override
			public boolean accept (File file) {
				return file.isDirectory() && !file.getName().startsWith(".");
			}
		};
	}

	/**
	 * Does nothing for a non-directory. If listFiles returns null, for example for an unreadable
	 * directory, it shows a toast and keeps the previous directory and list.
	 */
	private void listDirectory(File f) {
		if (f.isDirectory()) {
			File[] dirs = f.listFiles(directoryFilter());
			if (dirs==null) {
				Toast.makeText(this, String.format(getString(R.string.folder_list_null), f.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				return;
			}
			currentDir = f;
			currentDirText.setText(currentDir.getPath());
			items.clear();
			for (File dir : dirs) {
				String name = dir.getName();
				DriveEntry item = new DriveEntry(name, true);
				items.add(0, item);
			}

			// Case-insensitive sort by title, so insertion order above does not matter.
			Collections.sort(items, new Comparator<DriveEntry>() {
				@Override
				public int compare(DriveEntry lhs, DriveEntry rhs) {
					return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
				}
			});

			// Added after sorting so the parent entry stays at index 0, the position
			// onLocalItemClicked treats as "go up".
			if (!currentDir.getPath().equals("/")) {
				DriveEntry parentItem = new DriveEntry(getString(R.string.parent), false);
				items.add(0, parentItem);
			}
			FileListAdapter fileList = new FileListAdapter(this);
			fileList.setFiles(items);
			folderlist.setAdapter(fileList);
		}

	}

	/**
	 * On a cache miss it starts FolderLoadTask and shows the now empty list; the task calls back
	 * here with fromNet true, which then hits the cache. fromNet true pushes the folder id. For
	 * example, opening root and then folder A leaves the stack as [root, A]. FolderCreateTask
	 * passes false to redraw the current folder without pushing it twice.
	 */
	private void openFolder(String folderId, String parentPath, boolean fromNet) {
		currentFolderId = folderId;
		currentPath = parentPath; 
		introText.setText(R.string.dest_folder);
		currentDirText.setText(currentPath);
		storageIcon.setImageResource(R.drawable.gdrive);
		// Cleared first so an uncached folder shows as empty while its listing loads.
		items.clear();
		
		List<DriveEntry> caches = CommonApp.folderCache.get(folderId);
		if(caches == null) {
			if(checkNetworkForSync()){
				new FolderLoadTask(this).execute(new String[]{parentPath, folderId});
			} else {
				networkOk = false;
				Toast.makeText(this, getString(R.string.network_na_info), Toast.LENGTH_LONG).show();
			}
			refreshFolderList();
		}
		else{
			if(fromNet)
				pathStack.push(currentFolderId);
			// An empty cached listing is still a hit, so it is not fetched again; only the parent
			// entry is shown.
			if(caches.size() < 1){
				if(currentFolderId != null){
					if (!currentFolderId.equalsIgnoreCase("root")) {
						DriveEntry parentItem = new DriveEntry(getString(R.string.parent), false);
						items.add(0, parentItem);
					}
				}
				refreshFolderList();
			}
			else {
				for (DriveEntry entry : caches){
					// Only folders are kept, since only a folder can be picked as the destination.
					if(entry.isFolder())
						items.add(entry);
					
				}
				Collections.sort(items, new Comparator<DriveEntry>() {
					@Override
					public int compare(DriveEntry lhs, DriveEntry rhs) {
						return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
					}
				});
				if(currentFolderId != null){
					if (!currentFolderId.equalsIgnoreCase("root")) {
						DriveEntry parentItem = new DriveEntry(getString(R.string.parent), false);
						items.add(0, parentItem);
					}
				}
				refreshFolderList();
			}
		}
		
	}
	/**
	 * Builds a fresh adapter over items rather than notifying the old one.
	 */
	private void refreshFolderList() {
		FileListAdapter fileList = new FileListAdapter(this);
		fileList.setFiles(items);
		folderlist.setAdapter(fileList);
	}

	 private void openLocalDirectory(File dir) {
		 listDirectory(dir);
	}

	/**
	 * Switches to the local side and lists srcDir; used at start-up and when the back key leaves
	 * the Drive root.
	 */
	private void startSourceSelection(String srcDir){
		sourceMode = true;
		introText.setText(R.string.src_folder);
		storageIcon.setImageResource(R.drawable.sdcard);
		openLocalDirectory(new File(srcDir));
	}

	/**
	 * Each row of the sync-type dialog shares this listener. The clicked view's tag holds the sync
	 * type as a decimal string, and a missing or non-numeric tag makes parseInt throw. The
	 * selected source and destination are stored, then the activity closes.
	 */
	private View.OnClickListener syncTypeListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int syncType = Integer.parseInt((String) v.getTag());
			String srcTitle = "";
			if(syncSourcePath.split("/").length > 0){
			}
			// Back to the source step only once the pair is stored; after a cancelled dialog the
			// list and the back key stay on the Drive side.
			sourceMode = true;
			syncManager.insertFolder(syncSourcePath, syncDestPath, srcTitle, syncType, -1, syncDestFolderId);

			finish();
		}
		
	};

	/**
	 * Built once in onCreate before any selection. confirmSelection only toggles row visibility
	 * and shows it, and it relies on the row and line fields assigned here.
	 */
	private void createSyncTypeDialog(){
		View syncTypeView = View.inflate(this, R.layout.sync_type_option, null);
		syncTypeDialog = new AlertDialog.Builder(this).create();
		syncTypeDialog.setTitle(R.string.tv_sync_type);
		syncTypeDialog.setView(syncTypeView);
		syncTypeDialog.setCancelable(true);

		bioConfirmLayout = (LinearLayout) syncTypeView.findViewById(R.id.bio_confirm_layout);
		bioConfirmLayout.setOnClickListener(syncTypeListener);

		twoWayUpLayout = (LinearLayout) syncTypeView.findViewById(R.id.two_way_up_layout);
		twoWayUpLayout.setOnClickListener(syncTypeListener);
		twoWayDownLayout = (LinearLayout) syncTypeView.findViewById(R.id.two_way_down_layout);
		twoWayDownLayout.setOnClickListener(syncTypeListener);

		LinearLayout wayLayout = (LinearLayout) syncTypeView.findViewById(R.id.way_up_layout); 
		wayLayout.setOnClickListener(syncTypeListener);
		wayDownLayout = (LinearLayout) syncTypeView.findViewById(R.id.way_down_layout);
		wayDownLayout.setOnClickListener(syncTypeListener);

		LinearLayout disableLayout =  (LinearLayout) syncTypeView.findViewById(R.id.disable_layout);
		disableLayout.setOnClickListener(syncTypeListener);

		bioConfirmLine = syncTypeView.findViewById(R.id.bio_confirm_line);
		bioUpLine = syncTypeView.findViewById(R.id.bio_up_line);
		bioUpLineCopy = syncTypeView.findViewById(R.id.bio_up_line);
		wayUpLine = syncTypeView.findViewById(R.id.way_up_line);
		wayDownLine = syncTypeView.findViewById(R.id.way_down_line);
	}

	/**
	 * Needs at least two ids on the stack. The first pop drops the current folder and the second
	 * gives its parent, which openFolder pushes again. The path is cut at its last "/", so "/A/B"
	 * becomes "/A" and "/A" becomes "", which is then turned into "/".
	 */
	private void navigateBack(){
    	String parent = pathStack.pop();
    	parent = pathStack.pop();
    	int pos = currentPath.lastIndexOf("/");
    	currentPath = currentPath.substring(0, pos);
    	currentPath = currentPath.startsWith("/") ? currentPath : "/" + currentPath; 
    	openFolder(parent, currentPath, true);			
	}

	/**
	 * Returns false when there is no active network at all.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null)
			return netInfo.isAvailable();

		return false;
	}


	
	/**
	 * Returns true when a network is available and, if the wifi_only preference is on, Wi-Fi is
	 * connected. On failure it broadcasts NETWORK_NA with NETWORK_FLAG false for no network, or
	 * true when only the Wi-Fi rule failed.
	 */
	private boolean checkNetworkForSync(){
		boolean netStatus = isNetworkAvailable();
		if(!netStatus){
			Intent intent = new Intent();
			intent.putExtra(AppConstants.NETWORK_FLAG, false);
			intent.setAction(AppConstants.NETWORK_NA);
			sendBroadcast(intent);
		}
		else /* having net */{
			boolean onlyWifi = prefs.getBoolean("wifi_only", false);
			if (onlyWifi){
				// With onlyWifi already true here, this reduces to isWifiConnected().
				netStatus = isWifiConnected() ? true && onlyWifi : false;
				if(!netStatus){
					Intent intent = new Intent();
					intent.putExtra(AppConstants.NETWORK_FLAG, true);
					intent.setAction(AppConstants.NETWORK_NA);
					sendBroadcast(intent);
				}
			}
		}
		return netStatus;
	}

	private boolean isWifiConnected(){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * Names are trimmed, and blank ones are ignored. The local side creates the folder with mkdirs
	 * under currentDir and relists it. The Drive side runs FolderCreateTask under currentFolderId,
	 * which reads the first three parameters.
	 */
	private void showCreateFolderDialog() {
		final EditText input = new EditText(this);
		input.setText("");
		if(sourceMode){ // create in local FS
			new AlertDialog.Builder(AddFolderActivity.this).setTitle(R.string.foldername).setView(input)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int w) {
							String folderName = input.getText().toString().trim();
							if (folderName.length() > 0) {
								File mkDir;
								String newPath = currentDir.getPath() + "/" + folderName;
								mkDir = new File(newPath+"/");
								// mkdirs also returns false when the folder already exists, so an
								// existing name shows the failure toast.
								if (!mkDir.mkdirs()) {
									Toast.makeText(AddFolderActivity.this, "create folder failed", Toast.LENGTH_SHORT).show();
									return;
								}
								openLocalDirectory(currentDir);
								Resources res = getResources();
								Toast.makeText(AddFolderActivity.this, res.getString(R.string.foldercreated) + newPath, Toast.LENGTH_LONG).show();
							}
						}})
					.setNegativeButton(R.string.cancel, null).show();
		}
		else { // create in Google Drive
			new AlertDialog.Builder(AddFolderActivity.this).setTitle(R.string.foldername).setView(input)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int w) {
							String folderName = input.getText().toString().trim();
							if (folderName.length() > 0) {
								if(checkNetworkForSync()){
									new FolderCreateTask(AddFolderActivity.this).execute(new String[]{currentFolderId, folderName, currentPath, syncSourcePath});
								}
								else{
									networkOk = false;
									Toast.makeText(AddFolderActivity.this, getString(R.string.network_na_info), Toast.LENGTH_LONG).show();
								}
							}
						}})
					.setNegativeButton(R.string.cancel, null).show();
		}
	}
	
	/**
	 * On the source side it records the local path and switches to browsing Drive from root. On
	 * the Drive side it rejects a source and destination pair already stored. Otherwise it records
	 * the destination and shows the sync-type dialog.
	 */
	private void confirmSelection() {
		if(sourceMode){ // if source side
			syncSourcePath = currentDir.getPath();
			sourceMode = false;
			items.clear();
			((BaseAdapter)folderlist.getAdapter()).notifyDataSetChanged();
			pathStack.clear();
			// With a cleared stack and fromNet true, "root" becomes the bottom entry that
			// navigateBack relies on.
			openFolder("root", "/", true);
	
		}
		else{ // if destination side
			// if network error happened, no items in list
			if(!networkOk){
				Toast.makeText(getApplicationContext(), getString(R.string.gdrivefailed), Toast.LENGTH_LONG).show();
				finish();
			}
			else{
				if(syncManager.folderExists(syncSourcePath, currentPath)){
					new AlertDialog.Builder(AddFolderActivity.this).setTitle(R.string.duplicate).setMessage(R.string.duplicate_message).
							setPositiveButton(R.string.ok,null).show();

				}
				else{
					syncDestPath = currentPath;
					syncDestFolderId = currentFolderId;
					
					// For a source outside the storage path, only the rows not hidden here stay
					// offered in the dialog.
					if(!syncSourcePath.startsWith(AppConstants.getSdCardPath())){
						bioConfirmLayout.setVisibility(View.GONE);
						twoWayUpLayout.setVisibility(View.GONE);
						twoWayDownLayout.setVisibility(View.GONE);
						wayDownLayout.setVisibility(View.GONE);
						bioConfirmLine.setVisibility(View.GONE);
						bioUpLine.setVisibility(View.GONE);
						bioUpLineCopy.setVisibility(View.GONE);
						wayDownLine.setVisibility(View.GONE);
					}
					else{
						bioConfirmLayout.setVisibility(View.VISIBLE);
						twoWayUpLayout.setVisibility(View.VISIBLE);
						twoWayDownLayout.setVisibility(View.VISIBLE);
						wayDownLayout.setVisibility(View.VISIBLE);
						bioConfirmLine.setVisibility(View.VISIBLE);
						bioUpLine.setVisibility(View.VISIBLE);
						bioUpLineCopy.setVisibility(View.VISIBLE);
						wayDownLine.setVisibility(View.VISIBLE);
					}
					
					// The guard avoids calling show again on a dialog that is already open.
					if(!syncTypeDialog.isShowing()){
						syncTypeDialog.show();
					}
				}
			}
		}
	}

	/**
	 * Example: "/a/b" gives "/a". A string without "/" makes substring throw, because lastIndexOf
	 * returns -1.
	 */
	public String parentPathOf (String p) {
		return p.substring(0, p.lastIndexOf("/"));
	}



	public void onDriveItemClicked(int position) {
		// Position 0 is the parent entry in every folder except the Drive root.
		if(position == 0 && currentFolderId != null && !currentFolderId.equals("root")) {
			navigateBack();
			return;
		}

		DriveEntry entry = items.get(position);
		if(entry.isFolder()){ // if folder
			// Example: "/" plus "Docs" gives "/Docs"; "/Docs" plus "Work" gives "/Docs/Work".
			// Entries that are not folders are ignored.
			if(currentPath.endsWith("/")) {
				currentPath = currentPath + entry.getTitle();
			}
			else {
				currentPath = currentPath + "/" + entry.getTitle();
			}
			openFolder(entry.getId(), currentPath, true);
		}
	}

	public void onLocalItemClicked(int position) {
		// Mirrors listDirectory's rule: every directory except "/" has the parent entry at
		// position 0.
		if (position==0 && !currentDir.getAbsolutePath().equalsIgnoreCase(rootDir)) {
			// user clicked "parent folder"
			openLocalDirectory(currentDir.getParentFile());
		}
		else {
			String newPath = currentDir.getAbsolutePath() + "/" + items.get(position).getTitle();
			File newDir = new File(newPath);
			if (newDir!=null) {
				openLocalDirectory(newDir);
			}
		}
	}


	/**
	 * Request code 1 is the one FolderLoadTask starts its retry intent with. On RESULT_OK, Drive
	 * browsing restarts from root with a fresh stack.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1:	
			if(resultCode == RESULT_OK){				
				pathStack.clear();
				openFolder("root", "/", true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.addfolder:
			showCreateFolderDialog();
			break;
		case R.id.select:
			confirmSelection();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfolder);
		addFolderButton=(ImageButton) findViewById(R.id.addfolder);
		selectButton=(Button)findViewById(R.id.select);
		cancelButton=(ImageButton)findViewById(R.id.cancel);
		addFolderButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		driveClient = new DriveHelper(this);

		// set views
		storageIcon = (ImageView)findViewById(R.id.dirChooserStorageIcon);
		introText = (TextView) findViewById(R.id.dirChooserIntroText);
		currentDirText = (TextView)findViewById(R.id.dirChooserCurrentDir);
		folderlist=(ListView) findViewById(R.id.folderlist);
		folderlist.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int row,long id) {
				// The row id, not the row argument, is used as the index into items.
				int position = (int) id;
				if(sourceMode)
					onLocalItemClicked(position);
				else
					onDriveItemClicked(position);
			}
		});

		// Must run before any confirmSelection call, since that method uses the dialog and the row
		// views assigned there.
		createSyncTypeDialog();

		pathStack = new Stack<>();
		// The first source directory is the storage path; the back key only finishes at "/", so
		// the user can go above it.
		rootPath = AppConstants.getSdCardPath(); 
		syncManager = new SyncDatabaseHelper(this);
		startSourceSelection(rootPath); // set 1st source folder in SDCard
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    boolean result=false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				if (sourceMode){
					if (currentDir.getAbsolutePath().equalsIgnoreCase(rootDir)) {
						finish();
					}
					else {
						openLocalDirectory(currentDir.getParentFile());
					}
				}
				else {
					if(currentFolderId == null) {// have not gone deep into drive folders
						startSourceSelection(rootPath);
					}
					else if (currentFolderId.equalsIgnoreCase("root")){
						// has reached root directory of GDrive
						startSourceSelection(rootPath);
					}
				    else
					    navigateBack(); // go up
				}
                result = true;
                break;
			default:
                result = super.onKeyDown(keyCode, event);
                break;
	    }
	    return result;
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
	 * Menu ids 1 to 3 run the same actions as the create, select and cancel buttons.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			showCreateFolderDialog();
			return true;
		case 2:
			confirmSelection();
			return true;
		case 3:
			finish();
			return true;
		case android.R.id.home:
			// app icon in action bar clicked
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes [parentPath, folderId] and lists that folder's children on a background thread. A null
	 * result counts as failure. On success it caches the list and reopens the folder on the UI
	 * thread, where the cache now hits. A non-cancelable progress dialog blocks input meanwhile.
	 */
	public class FolderLoadTask extends AsyncTask {

		private Context context;
		private ProgressDialog progressDialog;
		private String parentPath = "/";
		private String folderId = null;
		private Intent retryIntent;

		public FolderLoadTask(Context ctx) {
			this.context = ctx;
		}

		protected Boolean loadFolderData(String... params){
			parentPath = params[0]; folderId = params[1];
			List<DriveEntry> driveFolders = driveClient.listFolders(folderId);
			if (driveFolders==null) {
				return false;
			}
			else {
				CommonApp.folderCache.put(folderId, driveFolders);
				return true;
			}
		}

		protected void onFolderLoaded(Boolean importedList){
			// Any exception from dismissing is swallowed so the result is still handled.
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception ignored) {
			}
			if (importedList) {
				networkOk = true;
				openFolder(folderId, parentPath, true);
			}
			else {
				networkOk = false;
				if (retryIntent!=null) {
					startActivityForResult(retryIntent, 1);
				}
				else {
					Toast.makeText(context, "List GDrive folders failed.", Toast.LENGTH_LONG).show();
				}
			}

			super.onPostExecute(importedList);
		}

		@Override
		protected Object doInBackground (Object[] args) {
			return loadFolderData((String[])args);
		}

        @Override
        protected void onCancelled () {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception ignored) {
			}
            super.onCancelled();
        }

		@Override
		protected void onPostExecute (Object result) {
			onFolderLoaded((Boolean)result);
		}

		@Override
		protected void onPreExecute () {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Takes [parentId, folderName, destPath] and creates the folder on a background thread. A
	 * valid result is appended to the parent's cached list, or to a new list that then holds only
	 * this folder. The parent is then redrawn with fromNet false, so the stack is not pushed
	 * again.
	 */
	public class FolderCreateTask extends AsyncTask {
		private Context context;
		private ProgressDialog progressDialog;

		private String parentId;
		private String folderName;
		private String destPath;

		public FolderCreateTask(Context ctx){
			this.context = ctx;
		}

		protected DriveEntry createFolderData(String... params){
			parentId = params[0]; folderName = params[1]; destPath = params[2];
			return driveClient.createFolder(parentId, folderName);
		}

		protected void onFolderCreated(DriveEntry folderEntry){
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception ignored) {
			}
			if(folderEntry != null && folderEntry.isValid()){
				List<DriveEntry> caches = CommonApp.folderCache.get(parentId);
				if(caches == null)
					caches = new ArrayList<>();
				caches.add(folderEntry);
				CommonApp.folderCache.put(parentId, caches);

				openFolder(parentId, destPath, false);
				Toast.makeText(getApplicationContext(), "create folder successfully", Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(getApplicationContext(), "create folder failed", Toast.LENGTH_SHORT).show();

			super.onPostExecute(folderEntry);
		}

		@Override
		protected Object doInBackground (Object[] args) {
			return createFolderData((String[])args);
		}

		@Override
		protected void onCancelled () {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception ignored) {
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute (Object result) {
			onFolderCreated((DriveEntry)result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
}
