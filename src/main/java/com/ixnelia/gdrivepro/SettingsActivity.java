/*
 * Settings screen that links a Google account to Drive, arms or cancels the repeating sync alarm,
 * and backs up or restores the local sync database as XML. Clicks and value changes arrive in
 * onPreferenceTreeClick and onPreferenceChange, which route them to the helpers here. Linking runs
 * chooseAccount. onActivityResult then stores the account, builds the shared
 * CommonApp.driveService and starts CloudCheckTask, which lists Drive folders and on success sets
 * the authenticated flag; a recoverable auth error returns through onActivityResult with request
 * code 2. The stored account name and the authenticated flag in default shared preferences
 * together decide whether the account counts as linked.
 */
package com.ixnelia.gdrivepro;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.ixnelia.gdrive.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Single entry whose title and summary switch between link and unlink; updateUnlinkPreference
	 * sets them.
	 */
	Preference unlinkPreference;
	CheckBoxPreference autoSyncPreference;
	/**
	 * Default shared preferences, assigned in onCreate; onActivityResult and CloudCheckTask write
	 * the account and the authenticated flag through it, so both rely on onCreate having run
	 * first.
	 */
	SharedPreferences prefs;
	ListPreference intervalPreference;
	/**
	 * Help dialog built once in onCreate and reshown by showHelp with freshly read text each time.
	 */
	AlertDialog aboutDialog;
	View aboutView;
	TextView aboutText;
	Button   rateButton;
	Appnext appnext;	
	
	// Build and return a Drive service object based on given credentials.
	private Drive buildDriveService(GoogleAccountCredential credential) {
		// The system property drive.root.url can redirect the root URL; without it the library's
		// default Drive endpoint is used. Requests need the credential to carry a selected account
		// name.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				JacksonFactory.getDefaultInstance(), credential)
				.setApplicationName("GDriveSync").setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).build();
	}
	
/**
 * Cancels the pending sync alarm.
 */
	private void cancelSyncAlarm(Context context)
	{
		Intent intentSync = new Intent(AppConstants.SYNC_ACTION);
		
		intentSync.setClass(context, SyncReceiver.class);
		// Request code 0 and an intent with the same action and component as in scheduleSync and
		// SyncReceiver make this PendingIntent match the armed one, which is what lets cancel find
		// it.
		PendingIntent senderSync = PendingIntent.getBroadcast(context, 0, intentSync, 0);

	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(senderSync);
	    
   }
	
	/**
	 * Arms one wake-up alarm interval minutes from now that broadcasts SYNC_ACTION to
	 * SyncReceiver; for example, interval 60 at 10:00 fires at 11:00. The alarm does not repeat by
	 * itself: SyncReceiver rearms it on each delivery while auto sync is on.
	 */
	private void scheduleSync(Context context,int interval)
	{
		Intent intentSync = new Intent(AppConstants.SYNC_ACTION);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, interval);
		intentSync.setClass(context, SyncReceiver.class);
		PendingIntent senderSync = PendingIntent.getBroadcast(context, 0, intentSync,0);

	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // Cancelling first clears any alarm already armed for the same PendingIntent before the
	    // new trigger time is set.
	    alarmManager.cancel(senderSync);
 		alarmManager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), senderSync);
 		
	}
	
	/**
	 * Linked needs both a stored account name and the authenticated flag; an account that has been
	 * chosen but not yet verified by CloudCheckTask or the recovery screen still counts as
	 * unlinked.
	 */
	private boolean isLinked()
	{
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
    	String accountName=sp.getString(AppConstants.PREF_ACCOUNT, null);
    	boolean isAuthenticated = sp.getBoolean(AppConstants.PREF_AUTHENTICATED, false);
		return (accountName != null && isAuthenticated);  
	}
	
	/**
	 * Called after each change to the link state (onCreate, onActivityResult, the unlink
	 * confirmation, CloudCheckTask), so the entry always names the action a click will perform.
	 */
	private void updateUnlinkPreference()
	{
		if (this.isLinked())
		{
			unlinkPreference.setTitle(R.string.unlink_cloud);
			unlinkPreference.setSummary(R.string.unlink_cloud_hint);
		}
		else
		{
			unlinkPreference.setTitle(R.string.link_cloud);
			unlinkPreference.setSummary(R.string.link_cloud_hint);
		}
	}
	
	/**
	 * On OK, wipes all default preferences, refreshes the entry and shows a toast; Cancel leaves
	 * everything as it is.
	 */
	private void confirmUnlink()
	{
		final Context ctx = this;
		
		 // prepare the alert box
		AlertDialog.Builder al = new AlertDialog.Builder(this);
		al.setTitle(R.string.unlink_cloud_title)
		  .setMessage(R.string.unlink_cloud_confirm)
		  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) { 
		    	 clearPreferences();
		    	 updateUnlinkPreference();
		    	 Toast.makeText(ctx, R.string.unlink_cloud_done, Toast.LENGTH_SHORT).show();
		     }
		  })
		  .setNegativeButton(R.string.cancel, null)
		  .create()
		  .show();
	}

	/**
	 * Clears every notification this app has posted; any exception from the manager is ignored, so
	 * an error there does not stop the preference change.
	 */
	private void cancelNotifications() {
		try {
			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		} catch (Exception e) {
		}
	}
	
    /**
     * With Play services available, opens the account picker for the full Drive scope under
     * request code 1, which onActivityResult handles; otherwise shows the Play services error
     * dialog for the returned code.
     */
    private void chooseAccount() {
    	int errorcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	switch(errorcode)
    	{
    	case ConnectionResult.SUCCESS:
	        startActivityForResult(GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE))
	                .newChooseAccountIntent(), 1);
	        break;
    	default:
            // The error dialog is created with request code 1 and shown.
            GooglePlayServicesUtil.getErrorDialog(errorcode, this, 1).show();
    	}		
    }

	/**
	 * Reads the help.txt asset line by line into the shared about dialog, ending each line with a
	 * newline; if reading fails, the dialog shows whatever was read before the error, which may be
	 * nothing.
	 */
	public void showHelp() {
		AssetManager am = this.getAssets();
		StringBuilder builder = new StringBuilder("");
	     
	     try {
	         InputStream in = am.open("help.txt");
	         InputStreamReader isr = new InputStreamReader(in);
	         BufferedReader reader = new BufferedReader(isr);
	         String line = reader.readLine();
	         while (line != null) {
	           builder.append(line).append("\n");
	           line = reader.readLine();
	         }
	         reader.close();
	       } catch (IOException e) {
	         e.printStackTrace();
	       }
	       
	       aboutText.setText(builder.toString());
	       aboutDialog.show();
		}

	
    /**
     * Clears every key in the default preferences, not just the account. The auto-sync switch and
     * the interval are removed as well, so the next alarm SyncReceiver receives reads
     * enable_auto_sync as false and does not rearm.
     */
    void clearPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A fresh credential is built for each result; only request 1 uses it, setting the chosen
	    // account before the shared Drive service is built from it.
	    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,Arrays.asList(DriveScopes.DRIVE));


	    // Request code 1 is the account picker from chooseAccount; 2 is the recovery screen
	    // started by CloudCheckTask.onPostExecute.
	    switch (requestCode) {
	    case 1:
	        if (resultCode == Activity.RESULT_OK && data != null &&
	                data.getExtras() != null) {
	            String accountName =
	                    data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
	            if (accountName != null) {
	            	prefs.edit().putString(AppConstants.PREF_ACCOUNT, accountName).commit();
	                credential.setSelectedAccountName(accountName);
	                // The service must be stored before CloudCheckTask starts, because
	                // checkCloudAccess reads CommonApp.driveService on its worker thread.
	                CommonApp.driveService = buildDriveService(credential);
	                // An account that is already authenticated skips the check; otherwise the
	                // check either marks it authenticated, asks for consent, or broadcasts a
	                // disconnect.
	                if (prefs.getBoolean(AppConstants.PREF_AUTHENTICATED, false)==false)
	                {
	                	new CloudCheckTask().execute();
	                }
	            }
	            break;
	        }
	        // falls through when no account data was returned
	    case 2:
	        if (resultCode == Activity.RESULT_OK) {
	        	// Approval on the recovery screen is taken as proof of access, so the flag is set
	        	// without running the folder check again.
	        	prefs.edit().putBoolean(AppConstants.PREF_AUTHENTICATED, true).commit();
	            Toast.makeText(this, R.string.auth_success, Toast.LENGTH_SHORT).show();
	        }
	        break;
	    }
		// Runs for every request code, so the entry reflects whatever flags were just written.
		updateUnlinkPreference();
	}	
	
/**
 * A Simple Async Task to export in back ground
 *
 */
	private class ExportTask extends AsyncTask<Context,String,Boolean> {
        ProgressDialog progressDialog;
		SyncDatabaseHelper dbHelper = null;

		/**
		 * Opens the sync database through a readable connection and hands it to LegacyDbMigrator,
		 * which exports it under the name gdrivesync; an IOException makes the result false, which
		 * selects the failure toast.
		 */
		@Override
		protected Boolean doInBackground(Context... params) {
			dbHelper = new SyncDatabaseHelper(SettingsActivity.this);
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			LegacyDbMigrator migrator = new LegacyDbMigrator(database);
			Boolean result = true;
			
			try {
				migrator.exportToXml(SyncDatabaseHelper.DB_NAME, "gdrivesync");
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}

        @Override
        protected void onPreExecute() {
            // Spinner dialog shown on the UI thread before the work starts; onPostExecute
            // dismisses it only if it is still showing.
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setTitle(R.string.pre_export);
            progressDialog.setMessage(SettingsActivity.this.getString(R.string.wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	if (progressDialog.isShowing())
        	{
        		progressDialog.dismiss();
        	}
        	Toast.makeText(getApplicationContext(), result ? R.string.back_complete : R.string.back_failed, Toast.LENGTH_LONG).show();
        }
	}
		
/**
 * A Simple Async Task to import in back ground
 *
 */
	private class ImportTask extends AsyncTask<Context,String,String> {
        ProgressDialog progressDialog;
		SyncDatabaseHelper dbHelper = null;
	
		/**
		 * Inserts one folders row per row element, reading the row's col elements by position 1 to
		 * 6; position 0 is never read. A row with fewer than seven col elements makes item return
		 * null, and the call on it throws a NullPointerException on this worker thread.
		 */
		private void importFolders(Element table,SQLiteDatabase db)
		{
		    NodeList rows = table.getElementsByTagName("row");
		    for (int rowIndex = 0; rowIndex< rows.getLength();rowIndex++)
		    {
		    	Element row = (Element)rows.item(rowIndex);
		    	ContentValues cv = new ContentValues();
			    NodeList cols = row.getElementsByTagName("col");
			    // getElementsByTagName returns descendants in document order, so the col order in
			    // the XML must match these positions.
			    cv.put(SyncDatabaseHelper.COL_PACKAGE, ((Element)cols.item(1)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_APP_NAME, ((Element)cols.item(2)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_APP_ID, ((Element)cols.item(3)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_SYNC_TIME, ((Element)cols.item(4)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_SYNC_RESULT, ((Element)cols.item(5)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_SYNC_FLAG, ((Element)cols.item(6)).getTextContent());
			    db.insert(SyncDatabaseHelper.TABLE_FOLDERS, null, cv);
		    }	
		}

		/**
		 * Same layout as importFolders but for the paths table, with positions 1 to 10, so each
		 * row needs at least eleven col elements.
		 */
		private void importPaths(Element table,SQLiteDatabase db)
		{
		    NodeList rows = table.getElementsByTagName("row");
		    for (int rowIndex = 0; rowIndex< rows.getLength();rowIndex++)
		    {
		    	Element row = (Element)rows.item(rowIndex);
		    	ContentValues cv = new ContentValues();
			    NodeList cols = row.getElementsByTagName("col");
			    cv.put(SyncDatabaseHelper.COL_SYNCPATH_ID, ((Element)cols.item(1)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_TITLE, ((Element)cols.item(2)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_FOLDER_ID, ((Element)cols.item(3)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_PARENT_ID, ((Element)cols.item(4)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_DOWNLOAD_URL, ((Element)cols.item(5)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_LOCAL_FOLDER, ((Element)cols.item(6)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_LOCAL_REV, ((Element)cols.item(7)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_REMOVE_REV, ((Element)cols.item(8)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_IS_FOLDER, ((Element)cols.item(9)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_PATH, ((Element)cols.item(10)).getTextContent());
			    db.insert(SyncDatabaseHelper.TABLE_PATHS, null, cv);
		    }	
		}

		/**
		 * History rows use positions 1 to 5, so each needs at least six col elements.
		 */
		private void importHistory(Element table,SQLiteDatabase db)
		{
		    NodeList rows = table.getElementsByTagName("row");
		    for (int rowIndex = 0; rowIndex< rows.getLength();rowIndex++)
		    {
		    	Element row = (Element)rows.item(rowIndex);
		    	ContentValues cv = new ContentValues();
			    NodeList cols = row.getElementsByTagName("col");
			    cv.put(SyncDatabaseHelper.COL_REMOTE_FOLDER, ((Element)cols.item(1)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_LOCAL_FOLDER, ((Element)cols.item(2)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_SYNCPATH_ID, ((Element)cols.item(3)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_DIRECTION, ((Element)cols.item(4)).getTextContent());
			    cv.put(SyncDatabaseHelper.COL_SYNC_RESULT, ((Element)cols.item(5)).getTextContent());
			    db.insert(SyncDatabaseHelper.TABLE_HISTORY, null, cv);
		    }	
		}
		
		@Override
		protected String doInBackground(Context... params) {
			dbHelper = new SyncDatabaseHelper(SettingsActivity.this);
			DocumentBuilder docBuilder = null;
			Document doc = null;
			File f = new File(Environment.getExternalStorageDirectory()+"/gdrivesync.xml");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Entity expansion and both kinds of external entity are switched off, so references
			// in the backup file are not resolved against outside files or URLs.
			docFactory.setExpandEntityReferences(false);
			try
			{
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
			
			try
			{
				docBuilder = docFactory.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}

			try
			{
				docBuilder = docFactory.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				doc = docBuilder.parse(f);
			}
			catch (SAXException e)
			{
				// A parse or read failure leaves doc null, which skips the restore below and
				// leaves the existing tables as they were.
				doc = null;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				doc = null;
				e.printStackTrace();
			}
			
			if (doc != null)
			{
			    doc.getDocumentElement().normalize();
		    	// Tables are cleared only after a successful parse; from here on, a file with no
		    	// matching table elements still leaves the database empty.
		    	dbHelper.clearAllTables();
		    	SQLiteDatabase db = dbHelper.getWritableDatabase();
			    NodeList nList = doc.getElementsByTagName("table");
			    for (int tablesIndex = 0; tablesIndex< nList.getLength();tablesIndex++)
			    {
			    	Element table= (Element)nList.item(tablesIndex);
			    	String tableName = table.getAttribute("name");
			    	if (tableName.equalsIgnoreCase(SyncDatabaseHelper.TABLE_FOLDERS))
			    	{
			    		importFolders(table, db);
			    	}
			    	else if (tableName.equalsIgnoreCase(SyncDatabaseHelper.TABLE_PATHS))
			    	{
			    		importPaths(table, db);
			    	}
			    	else if (tableName.equalsIgnoreCase(SyncDatabaseHelper.TABLE_HISTORY))
			    	{
			    		importHistory(table, db);
			    	}
			    }
			    db.close();
			}
			
			// A non-null doc is the only success test, so an import that inserted no rows still
			// reports restore_complete.
			return getString(doc != null ? R.string.restore_complete : R.string.restore_failed);
		}

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setTitle(R.string.pre_import);
            progressDialog.setMessage(SettingsActivity.this.getString(R.string.wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if (progressDialog.isShowing())
        	{
        		progressDialog.dismiss();
        	}
        	Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
        }
	}	
	
	public class CloudCheckTask extends AsyncTask<Void, Void, Boolean> {
	    /**
	     * Set on the worker thread when listing needs user consent; read on the UI thread in
	     * onPostExecute.
	     */
	    private Intent recoveryIntent;
			   
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	if (!checkCloudAccess())
	    	{
	    			sendBroadcast(new Intent().setAction(AppConstants.CLOUD_DISCONNECTED));
	    	}
			return null;
	    }

		/**
		 * Pages through the root's non-trashed folders until no next-page token is left, which
		 * counts as success and sets the authenticated flag. Returns true on success or when a
		 * consent intent was captured, and false after any other IOException. For example, a first
		 * page with a next token and a second page without one make the loop run twice, then set
		 * the flag.
		 */
		private boolean checkCloudAccess() {
			String query = "'root' in parents and trashed=false and mimeType='application/vnd.google-apps.folder'";
			boolean retval = false;
			try {
				Drive.Files.List request = CommonApp.driveService.files().list().setQ(query);
				while (true) {
					FileList files;
					try {
						// try to execute
						files = request.execute();
						files.getItems();
						// Carrying the next token forward makes the following execute fetch the
						// next page; a null or empty token ends the loop below.
						request.setPageToken(files.getNextPageToken());
					} catch (UserRecoverableAuthIOException e) {

						// user recoverable exception... need to drive auth
						recoveryIntent = e.getIntent();
						// Returning true here keeps doInBackground from broadcasting a disconnect
						// while consent is still pending.
						retval = true;
						break;

					} catch (IOException e) {
						// I/O or other exception
						request.setPageToken(null);
						break;
					}
					if ((request.getPageToken() == null) || (request.getPageToken().length() <= 0)) {

						// Success
						prefs.edit().putBoolean(AppConstants.PREF_AUTHENTICATED, true).commit();
						retval=true;
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return retval;
		}
			    
	    @Override
	    protected void onPostExecute(Boolean verified) {
			// resolve an outstanding recoverable auth issue first
			if ((recoveryIntent != null)) {
				// Request code 2 routes the user's answer to onActivityResult, which sets the
				// authenticated flag on RESULT_OK.
				SettingsActivity.this.startActivityForResult(recoveryIntent,
						2);
			}
			updateUnlinkPreference();
	       super.onPostExecute(verified);
	    }
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        setTitle(getTitle() + " - " + getString(R.string.settings));

        autoSyncPreference = (CheckBoxPreference)findPreference("enable_auto_sync");
        autoSyncPreference.setOnPreferenceChangeListener(this);  
                
		// Assigned here, before any other code in this activity reads prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        intervalPreference = (ListPreference)findPreference("timer_interval");
        intervalPreference.setOnPreferenceChangeListener(this);  
        findPreference("enable_notify").setOnPreferenceChangeListener(this);
        // The summary starts as the label of the stored interval, and onPreferenceChange keeps it
        // in step.
        intervalPreference.setSummary(intervalPreference.getEntry());
        
		aboutDialog = new AlertDialog.Builder(this).create();
		aboutView = View.inflate(this, R.layout.about, null);
		aboutDialog.setView(aboutView);
		aboutText= (TextView)aboutView.findViewById(R.id.text_about);
		rateButton= (Button)aboutView.findViewById(R.id.rate);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rate button opens the store details page for this app's package.
				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( AppConstants.MARKET_DETAILS_URL + AppConstants.APP_PACKAGE ) );
				startActivity( browse );				
			}
		});
		
		aboutDialog.setTitle(R.string.help);
		aboutDialog.setIcon(R.drawable.help);
		// OK has an empty handler; pressing the button is enough to close the dialog.
		aboutDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok),new DialogInterface.OnClickListener() {
			      @Override
			      public void onClick(DialogInterface dialog, int which) {
			      }
			 });
		
		unlinkPreference = this.findPreference("unlink_cloud");
        updateUnlinkPreference();
        
        appnext=new Appnext(this);
		appnext.setAppID("YOUR_APPNEXT_APP_ID");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean retval=false;
		
		if (preference.getKey().equalsIgnoreCase("enable_auto_sync"))
		{
			boolean autoSync = (Boolean) newValue;
			if (autoSync)
			{
				// The interval comes from stored preferences because only the switch is changing;
				// the stored string must parse as an integer, and the default is "60" minutes.
				int interval=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("timer_interval", "60"));
				SettingsActivity.this.scheduleSync(this,interval);
			}
			else
			{
				SettingsActivity.this.cancelSyncAlarm(this);
			}
			retval=true;
		}
    	else if (preference.getKey().equalsIgnoreCase("timer_interval"))
    	{
    		CharSequence[] entries=intervalPreference.getEntryValues();
    		
    		// Finds the entry value equal to the new value and shows its label as the summary;
    		// with no match the summary stays as it was.
    		for (int i=0;i<entries.length;i++)
    		{
    			if (entries[i].equals(newValue))
    			{
    				intervalPreference.setSummary(intervalPreference.getEntries()[i]);
    			}
    		}
			int interval=Integer.parseInt((String)newValue);
			// The alarm is rearmed whatever the switch state; when it fires, SyncReceiver checks
			// enable_auto_sync and neither syncs nor rearms if it is off.
			SettingsActivity.this.scheduleSync(this,interval);
			retval=true;
    	}
		else if (preference.getKey().equalsIgnoreCase("enable_notify"))
		{
			boolean enabled = (Boolean) newValue;
			if (!enabled)
			{
				cancelNotifications();
			}
			retval=true;
		}
		return retval;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    String key = preference.getKey();
	    
	    if (key.equalsIgnoreCase("show_help"))
	    {
	    	showHelp();
	    } 
	    else if (key.equalsIgnoreCase("show_privacy"))
	    {
			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "http://www.vendor.example/privacy.html" ) );
			startActivity( browse );							
		}
	    else if(key.equalsIgnoreCase("unlink_cloud")) {
	    	// One entry serves both directions: a linked account gets the unlink confirmation, an
	    	// unlinked one starts account selection.
	    	if (this.isLinked())
	    	{
	    		confirmUnlink();
	    	}
	    	else
	    	{
	    		chooseAccount();
	    	}
	    }
	    else if (preference.getKey().equals("export_data"))
	    {
	    	new ExportTask().execute(this);	    	
	    }
	    else if (key.equalsIgnoreCase("show_more"))
	    {
			appnext.showBubble();
	    }
	    else if (preference.getKey().equals("import_data"))
	    {
			// A restore replaces all current sync data, so it runs only after the user confirms.
			new AlertDialog.Builder(this)
			.setMessage(R.string.restore_confirm)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ImportTask().execute(SettingsActivity.this);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
	    }
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
	}	
}
