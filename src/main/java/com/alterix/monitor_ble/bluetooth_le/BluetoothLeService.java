/*
 * Runs one Bluetooth LE scan for each ACTION_SCAN intent, looking for the paired device stored in
 * the database. onStartCommand takes a shared, reference-counted partial wake lock. onHandleIntent
 * releases one hold on it, moves the service to the foreground with a notification and starts the
 * scan. A matching advertisement from the paired address clears that address, opens a GATT
 * connection handled by a RecurringGattCallback and calls stopScanning, which releases the lock.
 * If nothing matches, a main-looper timer stops the scan after the timeout. The callback, the scan
 * setup and the timer all lock the service instance before touching the shared address and scan
 * flag.
 */
package com.alterix.monitor_ble.bluetooth_le;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.alterix.monitor_ble.DBHelper;
import com.alterix.monitor_ble.Device;
import com.alterix.monitor_ble.EHOILogger;
import com.alterix.monitor_ble.R;
import com.alterix.monitor_ble.SeresApplication;

@SuppressLint("InlinedApi")
public class BluetoothLeService extends IntentService {
	public static final String ACTION_SCAN =
			"com.alterix.monitor.bluetooth_le.BluetoothLeService.action.SCAN";

    protected static final int RESCAN_TIME = 45000;
    // Scan duration in demo mode.
    public static final int DEMO_SCAN_TIMEOUT = 16000;
    // Regular scan time when not in demo mode.
    public static final int SCAN_TIMEOUT = 60000;
    protected static final int DEMO_RESCAN_TIME = 6;

	/**
	 * Characteristic templates for the measurement and calibration UUIDs from LeHelper, readable
	 * with encrypted read permission.
	 */
	protected static final BluetoothGattCharacteristic MEAS_CHAR =
			new BluetoothGattCharacteristic(LeHelper.MEAS_DATA_UUID,
					BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);

	protected static final BluetoothGattCharacteristic CAL_CHAR =
			new BluetoothGattCharacteristic(LeHelper.CAL_DATA_UUID,
					BluetoothGattCharacteristic.PROPERTY_READ,
					BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
    
	private static final String TAG = "BluetoothLeService";

    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Creates the lock lazily, once per process, and synchronized so that two threads cannot build
     * two locks. Because the lock is reference counted, each acquire needs its own release.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
    	if (lockStatic == null) {
    		PowerManager mgr =
    				(PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    		lockStatic.setReferenceCounted(true);
    	}
    	return lockStatic;
    }

	/**
	 * Address the scan is waiting for; null means no match is pending, so later advertisements are
	 * ignored.
	 */
	protected String currentPairedDeviceAddress;
	
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			synchronized (BluetoothLeService.this) {
				if (LeHelper.isOstomiLE(scanRecord)) {
					// Only advertisements for which LeHelper.deviceState returns 3 are considered.
					if (LeHelper.deviceState(scanRecord) == 3) {
						if (currentPairedDeviceAddress != null) {
							if (device.getAddress().equals(currentPairedDeviceAddress)) {
								// Cleared before connecting, so repeated advertisements from the
								// same device in this scan cannot open a second connection.
								currentPairedDeviceAddress = null;
								EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("Application is creating a new recurring callback.");
								// autoConnect is false, so this makes a direct connection attempt
								// to the device.
								device.connectGatt(BluetoothLeService.this, false, new RecurringGattCallback(BluetoothLeService.this));
								// stopScanning is synchronized on this same instance, which this
								// thread already holds, so the reentrant lock does not block.
								stopScanning();
							}
						}
					}
				}
			}
		}
	};
	
	private boolean mScanning = false;
	public BluetoothLeService() {
		super("BluetoothLeService");
	}
	
	@Override	
	protected void onHandleIntent(Intent intent) {
		// Release the wake lock taken in onStartCommand.
		PowerManager.WakeLock lock = BluetoothLeService.getWakeLock(this.getApplicationContext());
		if (lock.isHeld()) lock.release();
		try {
			// Reset for each intent, because one service instance can handle several intents.
			mScanning = false;
			if (intent != null && ACTION_SCAN.equals(intent.getAction())) {
				// Creates a notification in the notification bar to give a visual cue if we are
				// executing in the background.
				Notification.Builder notifBuilder = new Notification.Builder(this.getApplicationContext());
				notifBuilder.setTicker("Bluetooth Activity Ongoing");
				notifBuilder.setSmallIcon(R.drawable.ic_launcher);
				// Running in the foreground with this notification makes the system less likely to
				// kill the service while it scans.
				startForeground(10040, notifBuilder.build());
				startScanning();
				// The service holds its own wake lock from here, so the receiver's is released.
				BluetoothLeReceiver.completeWakefulIntent(intent);
			}
		} finally {
			System.out.println("Should finish up here.");
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PowerManager.WakeLock lock = BluetoothLeService.getWakeLock(this.getApplicationContext());
		// Acquires when the lock is not held, or again when an intent is redelivered, adding one
		// count to the reference-counted lock.
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
			lock.acquire();
		}
		super.onStartCommand(intent, flags, startId);
		// Returns START_STICKY in place of IntentService's default, so a killed service may be
		// restarted with a null intent, which onHandleIntent skips.
		return START_STICKY;
	}
	@Override
	public void onLowMemory() {
		EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("Application received a low memory alert in Bluetooth Service.");
	}
	@Override
	public void onDestroy() {
		EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("Application Bluetooth Service was destroyed.");
		stopForeground(true);
		super.onDestroy();
	}
	
	private void startScanning() {
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService (Context.BLUETOOTH_SERVICE);
		// Without an adapter, neither branch below runs, so nothing is logged and no scan starts.
		BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
		// Logs when Bluetooth is turned off.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			EHOILogger
			.getInstance(getApplicationContext())
			.addLineToLogFile(
					"Application attempted to scan for sensors, but this Android device has turned off or disabled Bluetooth.");
		}
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			 
			synchronized (this) {
				DBHelper db = DBHelper.getInstance(this);
            	Device paired = db.getPairedDevice();
            	// With no paired device there is nothing to match, so the method returns without
            	// scanning or starting the timer.
            	if (paired == null) {
            		currentPairedDeviceAddress = null;
            		return;
            	}
            	currentPairedDeviceAddress = paired.getAddress();
				
				EHOILogger
				.getInstance(getApplicationContext())
				.addLineToLogFile("Application has begun to scan for sensors over Bluetooth...");
				bluetoothAdapter.startLeScan(mLeScanCallback);
				mScanning = true;
			}
			
			// The scan stops after 16 s in demo mode or 60 s otherwise, unless a match stopped it
			// sooner. The main looper runs the stop, as this service's worker ends when it is
			// destroyed.
			new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						@Override
						public void run() {
							synchronized (BluetoothLeService.this) {
								// This runs even when a match has already stopped the scan; in
								// that case it mostly resets the flag.
								bluetoothAdapter.stopLeScan(mLeScanCallback);
                                mScanning = false;
							}
						}
					}, SeresApplication.inDemoMode(this) ? DEMO_SCAN_TIMEOUT : SCAN_TIMEOUT);
		}
	}
	
	/**
	 * Synchronized because the scan callback calls it while the timer and startScanning lock the
	 * same instance.
	 */
	private synchronized void stopScanning() {
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService (Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
		// Stops the scan only while Bluetooth is enabled.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			EHOILogger
			.getInstance(getApplicationContext())
			.addLineToLogFile("Application has finished scanning for sensors over Bluetooth.");
			bluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
			// Clearing the address makes any advertisement still in flight skip the match.
			currentPairedDeviceAddress = null;
		}
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			EHOILogger
			.getInstance(getApplicationContext())
			.addLineToLogFile(
					"Application has finished scanning for sensors over Bluetooth because Bluetooth has been disabled.");
		}
		PowerManager.WakeLock lock = BluetoothLeService.getWakeLock(this.getApplicationContext());
		// Releases one count of the shared lock whether or not Bluetooth was still enabled.
		if (lock.isHeld()) lock.release();
	}
}
