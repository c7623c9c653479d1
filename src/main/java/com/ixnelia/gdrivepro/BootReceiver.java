/*
 * Reads the default preferences on each broadcast it receives. When enable_auto_sync is on, it
 * schedules a single SyncReceiver broadcast timer_interval minutes later.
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

public class BootReceiver extends BroadcastReceiver {

	/**
	 * cancel before set drops any pending alarm with the same broadcast, so only one stays
	 * scheduled. It fires once, and it can wake the device.
	 */
	private void scheduleAutoSync(Context ctx, int timerInterval){
		Intent intentSync = new Intent(AppConstants.SYNC_ACTION);
		Calendar nextTime = Calendar.getInstance();
		nextTime.add(Calendar.MINUTE, timerInterval);
		intentSync.setClass(ctx, SyncReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intentSync, 0);
		
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(
				AlarmManager.RTC_WAKEUP, 
				nextTime.getTimeInMillis(),
				pendingIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		boolean enableAutoSyncTimer = prefs.getBoolean("enable_auto_sync", false);
		// The interval is stored as a string of minutes, defaulting to "60". It is parsed even
		// when auto sync is off, and a non-numeric value throws here.
		int timerInterval = Integer.parseInt(prefs.getString("timer_interval", "60"));
		if (enableAutoSyncTimer) {
			scheduleAutoSync(context, timerInterval);
		}
	}

}
