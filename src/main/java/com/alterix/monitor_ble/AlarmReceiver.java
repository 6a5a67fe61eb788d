package com.alterix.monitor_ble;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands the wake check alarm and the database change broadcasts to AlarmService, keeping the
 * device awake until the service calls completeWakefulIntent.
 */
public final class AlarmReceiver extends WakefulBroadcastReceiver {
	public static final String ACTION_WAKE_CHECK = "com.alterix.monitor.AlarmReceiver.action.WAKE_CHECK";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String serviceAction = null;
		if (ACTION_WAKE_CHECK.equals(action)) {
			serviceAction = AlarmService.ACTION_CHECK_TIMEOUT;
		} else if (DBHelper.ACTION_MEASUR_CHANGE.equals(action)) {
			serviceAction = AlarmService.ACTION_NEW_MEASURE;
		} else if (DBHelper.ACTION_ALARMS_CHANGE.equals(action)) {
			serviceAction = AlarmService.ACTION_ALARM_CHANGE;
		} else if (DBHelper.ACTION_DEVICE_CHANGE.equals(action)) {
			// A new or lost sensor re-arms the alarms from the lowest level.
			serviceAction = AlarmService.ACTION_RESET;
		}
		if (serviceAction != null) {
			startWakefulService(context, new Intent(serviceAction, null, context, AlarmService.class));
		}
	}
}
