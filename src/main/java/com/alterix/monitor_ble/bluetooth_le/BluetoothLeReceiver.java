/*
 * Handles a start-scan broadcast by logging the wake-up and starting BluetoothLeService with
 * ACTION_SCAN through startWakefulService. The wake lock taken there holds until the service calls
 * completeWakefulIntent, and null intents or other actions are ignored.
 */
package com.alterix.monitor_ble.bluetooth_le;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.alterix.monitor_ble.EHOILogger;

public final class BluetoothLeReceiver extends WakefulBroadcastReceiver {
	public static final String ACTION_START_SCAN =
			"com.alterix.monitor.bluetooth_le.BluetoothLeReceiver.action.START_SCAN";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_START_SCAN.equals(action)) {
				Intent service = new Intent(BluetoothLeService.ACTION_SCAN, null, context,
						BluetoothLeService.class);
				EHOILogger
						.getInstance(context)
						.addLineToLogFile(
								"Application has woken up to scan for sensor updates.");
				// Start the service, keeping the device awake while it is launching.
				startWakefulService(context, service);
			}
		}
	}
}
