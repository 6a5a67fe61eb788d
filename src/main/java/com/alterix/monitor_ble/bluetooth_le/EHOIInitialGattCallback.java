package com.alterix.monitor_ble.bluetooth_le;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.alterix.monitor_ble.DBHelper;
import com.alterix.monitor_ble.Device;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The first scan result of each device opens a GATT connection handled by a new InitialGattCallback.
 * Batch results and scan failures are only printed.
 */
public final class EHOIInitialGattCallback extends ScanCallback {

	public static final String ACTION_LE_PAIR_FAIL =
			"com.alterix.monitor.bluetooth_le.InitialGattCallback.action.LE_PAIR_FAIL";

	private final Handler mHandler;
	private final DBHelper mDb;
	private final Context mContext;

	private final Set<String> mConnected = new HashSet<String>();

	private Device newDevice = null;
	private int newBattery;
	private int newFlexSensor;
	private int newXAccel;
	private int newYAccel;
	private int newZAccel;

	public EHOIInitialGattCallback(Context context) {
		mDb = DBHelper.getInstance(context);
		mContext = context;
		mHandler = new Handler();
	}

	/**
	 * This broadcast carries no extras.
	 */
	private void broadcastLePairingFail() {
		final Intent intent = new Intent(ACTION_LE_PAIR_FAIL);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		System.out.println("onBatchScanResults");
	}
	@Override
	public void onScanFailed(int errorCode) {
		System.out.println("onScanFailed");
	}
	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// A sensor advertises many times a search; only its first result opens a connection.
		if (result.getDevice() == null || !mConnected.add(result.getDevice().getAddress())) return;
		// autoConnect true lets the connection wait for the device instead of failing fast.
		result.getDevice().connectGatt( mContext, true, new InitialGattCallback(mContext));
	}
}
