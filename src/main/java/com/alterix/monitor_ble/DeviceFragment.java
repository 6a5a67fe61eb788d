/*
 * Shows the paired sensor and pairs a new one through an LE scan, filtered to the sensor's service
 * UUID and reported to an EHOIInitialGattCallback. A scan ends in one of four ways: its timeout
 * runnable fires, a device-change or pair-fail broadcast arrives, another scan is started, or the
 * view is destroyed. updateView takes the paired device from DBHelper each time it runs and caches
 * nothing. Unpair clears the pairings in DBHelper, and the status text changes only through
 * updateView.
 */
package com.alterix.monitor_ble;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterix.monitor_ble.bluetooth_le.BluetoothLeReceiver;
import com.alterix.monitor_ble.bluetooth_le.BluetoothLeService;
import com.alterix.monitor_ble.bluetooth_le.EHOIInitialGattCallback;
import com.alterix.monitor_ble.bluetooth_le.InitialGattCallback;
import com.alterix.monitor_ble.bluetooth_le.LeHelper;

import java.util.Collections;

/**
 * Shows the paired sensor, pairs a new one through an LE scan for the sensor's service, and
 * unpairs.
 */
public final class DeviceFragment extends DialogFragment {
	private TextView mStatus;
	private BluetoothLeScanner mScanner;
	/**
	 * Non-null exactly while this fragment's scan runs; stopScan uses it as the flag that decides
	 * whether to stop the scanner.
	 */
	private EHOIInitialGattCallback mScanCallback;
	private final Handler mHandler = new Handler();

	/**
	 * Scan timeout, posted by startScan.
	 */
	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			stopScan();
			updateView();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A stored pairing or unpairing ends any scan and refreshes the status text.
			if (DBHelper.ACTION_DEVICE_CHANGE.equals(action)) {
				stopScan();
				updateView();
			} else if (InitialGattCallback.ACTION_LE_PAIR_FAIL.equals(action)) {
				stopScan();
				// Leaves the failure text in place of the paired-device text until the next
				// updateView.
				mStatus.setText(R.string.device_pair_failed);
			} else if (InitialGattCallback.ACTION_LE_PAIR_RECONNECT.equals(action)) {
				// Passes the reconnect request on as a start-scan broadcast to
				// BluetoothLeReceiver; the fragment's own scan is not stopped here.
				context.sendBroadcast(new Intent(BluetoothLeReceiver.ACTION_START_SCAN));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_device, container, false);
		getDialog().setTitle(R.string.device_title);
		mStatus = (TextView) v.findViewById(R.id.tv_device_status);
		v.findViewById(R.id.btn_pair).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});
		v.findViewById(R.id.btn_unpair).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBHelper.getInstance(getActivity()).clearPairings();
			}
		});

		IntentFilter filter = new IntentFilter(DBHelper.ACTION_DEVICE_CHANGE);
		filter.addAction(InitialGattCallback.ACTION_LE_PAIR_FAIL);
		filter.addAction(InitialGattCallback.ACTION_LE_PAIR_RECONNECT);
		getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
		updateView();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Stops the scan and its pending timeout before the view goes, so neither outlives the
		// fragment.
		stopScan();
		getActivity().getApplicationContext().unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	private void updateView() {
		Device paired = DBHelper.getInstance(getActivity()).getPairedDevice();
		if (paired == null) {
			mStatus.setText(R.string.status_no_pair_1);
		} else {
			mStatus.setText(getString(R.string.device_paired, paired.getName()));
		}
	}

	private void startScan() {
		// Stopping first means a second tap on Pair never leaves two scans or two pending
		// timeouts.
		stopScan();
		BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mScanner = manager.getAdapter().getBluetoothLeScanner();
		if (mScanner == null) {
			// Bluetooth is off; the Status tab asks to turn it on.
			return;
		}
		mScanCallback = new EHOIInitialGattCallback(getActivity().getApplicationContext());
		ScanFilter filter = new ScanFilter.Builder()
				.setServiceUuid(new ParcelUuid(LeHelper.OSTOMI_SERV_UUID)).build();
		// The callback is built on the application context, so it does not hold the fragment's
		// activity.
		mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
		mStatus.setText(R.string.device_searching);
		// The scan runs for the demo timeout in demo mode and for the normal timeout otherwise.
		mHandler.postDelayed(mStopScan, SeresApplication.inDemoMode(getActivity())
				? BluetoothLeService.DEMO_SCAN_TIMEOUT : BluetoothLeService.SCAN_TIMEOUT);
	}

	private void stopScan() {
		// Removing the pending timeout keeps it from firing after a stop that has already
		// happened.
		mHandler.removeCallbacks(mStopScan);
		if (mScanCallback != null) {
			// Uses the scanner stored together with the callback in startScan.
			mScanner.stopScan(mScanCallback);
			mScanCallback = null;
		}
	}
}
