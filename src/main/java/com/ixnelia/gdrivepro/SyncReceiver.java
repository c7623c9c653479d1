/*
 * Handles the SYNC_ACTION alarm. When the auto-sync preference is on, it starts SyncupService once
 * for each stored folder config whose sync type is not 3, then arms the next alarm interval
 * minutes ahead. With the switch off it does neither, so the alarm chain stops until
 * SettingsActivity arms it again.
 */
package com.ixnelia.gdrivepro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

public class SyncReceiver extends BroadcastReceiver {

	/**
	 * Each config gets its own service start, carrying its id and remote path.
	 */
	private void startAllSyncs(Context context)
	{
		
		SyncDatabaseHelper dbHelper = new SyncDatabaseHelper(context);
		List<SyncConfig> list = dbHelper.getAllFolders();
		for (SyncConfig info:list)
	    {
			if (info.getSyncType() != 3) // flag 3 is not started automatically
			{
				// Start SyncupService for this entry
				Intent intent = new Intent(context, SyncupService.class);
				intent.putExtra(AppConstants.EXTRA_ID, info.getId());
 				intent.putExtra(AppConstants.EXTRA_NAME, info.getRemotePath());
				context.startService(intent);	
			}
	    }	    
	}
	
	private void scheduleSync(Context context,int interval)
	{
		Intent intentSync = new Intent(AppConstants.SYNC_ACTION);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, interval);
		intentSync.setClass(context, SyncReceiver.class);
		// Same action, component and request code 0 as in SettingsActivity, so this replaces the
		// alarm armed there.
		PendingIntent senderSync = PendingIntent.getBroadcast(context, 0, intentSync,0);

	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	   alarmManager.cancel(senderSync);
 		alarmManager.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis(), senderSync);
 		
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = sp.getBoolean("enable_auto_sync", false);  
		// Parsed before the switch is checked, so a stored value that is not an integer throws
		// even with auto sync off.
		int interval=Integer.parseInt(sp.getString("timer_interval", "60"));
		if (enabled)
		{
			// Start all syncs
			startAllSyncs(context);
			
			scheduleSync(context,interval);
		}
	}
}
