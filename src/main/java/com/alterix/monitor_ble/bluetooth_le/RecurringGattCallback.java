package com.alterix.monitor_ble.bluetooth_le;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.alterix.monitor_ble.DBHelper;
import com.alterix.monitor_ble.Device;
import com.alterix.monitor_ble.EHOILogger;
import com.alterix.monitor_ble.SeresApplication;

/*
 * 	This callback is passed to each Gatt connection when it is created so that it can process the
 * 		results of the Gatt operations. 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RecurringGattCallback extends BluetoothGattCallback {

	/**
	 * Also used as the wake lock tag.
	 */
	private static final String TAG = "RecurringGattCallback";

    private static final int GATT_AUTH_FAIL = 0x89;

    //DBhelper object used to access database
	private final DBHelper mDb;
	//Application context object to used when accessing database.
	private final Context mContext;

    private int mErrorCount = 0;

    private int mDiscoveryCount = 0;

	//Needed to keep CPU awake during the measurement process
	private static volatile PowerManager.WakeLock lockStatic = null;
	
	/**
	 * Each instance makes sure the shared wake lock is held during its connection. Acquiring only
	 * when not held keeps the lock's count at 0 or 1.
	 */
	public RecurringGattCallback(Context context){
		
		this.mDb = DBHelper.getInstance(context);
		this.mContext = context;

		// Get a wake lock for background process to guarantee fully completing measurement
		PowerManager.WakeLock lock = getWakeLock(mContext.getApplicationContext());
		if (!lock.isHeld())
			lock.acquire();
    }
	
	/**
	 * One wake lock is shared by all instances. It is created lazily from the application context,
	 * and synchronized so that concurrent constructors create only one.
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr =
				(PowerManager) context.getSystemService(Context.POWER_SERVICE );
			lockStatic = mgr.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// With reference counting, a release on a lock that is not held throws. Every release
			// here is therefore guarded by isHeld(), since several paths of one connection may
			// release.
			lockStatic.setReferenceCounted( true );
		}
		return lockStatic;
	}
	
	/*
	 * 	onCharacteristicRead
	 * 		Reads the measurement values of a paired device and stores them in the database.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		
		if (status == BluetoothGatt.GATT_SUCCESS) {

			if(characteristic.getUuid().equals(LeHelper.MEAS_DATA_UUID)) {
		 		// Disconnects before parsing; the values come from the characteristic already
		 		// received. The wake lock is released when the disconnect reaches
		 		// onConnectionStateChange.
		 		gatt.disconnect();
		 		
		 		/* Flex sensor and battery are unsigned 16-bit values, the accelerometer
				 * values are signed 8-bit values (little endian).
				 */
				int flexSensor = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
				int xAccel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 4);
				int yAccel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 5);
				int zAccel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 6);

				Device dev = mDb.getDeviceFromAddress(gatt.getDevice().getAddress());
				// Measurements are stored only for a known, paired device record; otherwise the
				// reading is dropped.
				if (dev != null && dev.isPaired())
					mDb.addMeasurement(flexSensor, battery, System.currentTimeMillis(), dev.getId(), xAccel, yAccel, zAccel);
				 
		 	}
		
			 } else if ((status == GATT_AUTH_FAIL || status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) &&
                     mErrorCount < 4) {
                 BluetoothGattService gsvc = gatt.getService(LeHelper.OSTOMI_SERV_UUID);
                 if (gsvc != null) {
                     BluetoothGattCharacteristic gchar = gsvc.getCharacteristic(LeHelper.MEAS_DATA_UUID);
                     gatt.readCharacteristic(gchar);
                 }
                 // Counts 0 to 3 allow four retries per connection, and the fifth authentication
                 // failure ends the read below.
                 mErrorCount++;

             } else {
             	/* Any other error: disconnect, log the error and release the wake lock.
			 	  */
                 gatt.disconnect();
                 EHOILogger.getInstance(mContext).
                         addLineToLogFile("Error reading measurement characteristic from a recurring peripheral.");
                 // This path releases the lock itself, because it does not rely on a disconnect
                 // callback to do it.
                 PowerManager.WakeLock lock = getWakeLock(mContext.getApplicationContext());
                 if (lock.isHeld())
                     lock.release();
            }
	}

	//When connected or disconnected
    @SuppressLint("NewApi")
    @Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
		if (status == BluetoothGatt.GATT_SUCCESS) {
            
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
				mErrorCount = 0;
				mDiscoveryCount = 0;
             }
             else {
				// A normal disconnect schedules the next scan only while a paired device is
				// stored. The wake lock is released either way.
				if(mDb.getPairedDevice() != null) {
                    Intent intent = new Intent(BluetoothLeReceiver.ACTION_START_SCAN);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            mContext,
                            0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    // An alarm is used to schedule the next scan
                    AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(
                            Context.ALARM_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis()
                                        + (SeresApplication.inDemoMode(mContext) ? BluetoothLeService.DEMO_RESCAN_TIME : BluetoothLeService.RESCAN_TIME),
                                pendingIntent);
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis()
                                        + (SeresApplication.inDemoMode(mContext) ? BluetoothLeService.DEMO_RESCAN_TIME : BluetoothLeService.RESCAN_TIME),
                                pendingIntent);
                }
                PowerManager.WakeLock lock = getWakeLock(mContext.getApplicationContext());
				if (lock.isHeld())
					lock.release();
				gatt.disconnect();
                 gatt.close();
			}
		 
        } else {
			
			// A connection error schedules the next scan whether or not a paired device is stored.
			gatt.disconnect();
			gatt.close();

            Intent intent = new Intent(BluetoothLeReceiver.ACTION_START_SCAN);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    mContext,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // An alarm is used to schedule the next scan
            AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(
                    Context.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis()
                                + (SeresApplication.inDemoMode(mContext) ? BluetoothLeService.DEMO_RESCAN_TIME : BluetoothLeService.RESCAN_TIME),
                        pendingIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis()
                                + (SeresApplication.inDemoMode(mContext) ? BluetoothLeService.DEMO_RESCAN_TIME : BluetoothLeService.RESCAN_TIME),
                        pendingIntent);

            PowerManager.WakeLock lock = getWakeLock(mContext.getApplicationContext());
			if (lock.isHeld())
				lock.release();
		}
		
	}

	/*
	 * 	onServicesDiscovered()
	 * 		Reads the measurement data as soon as the services are discovered.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		
		gatt.getServices();
		if (status == BluetoothGatt.GATT_SUCCESS) { 
			// Read measurement data 
			BluetoothGattService gatt_service = gatt.getService(LeHelper.OSTOMI_SERV_UUID);

			// Rediscovery calls back into this method, so this repeats until the service appears,
			// discovery reports an error, or four retries have failed; then it disconnects, which
			// schedules the next scan and releases the wake lock.
			if (gatt_service == null && mDiscoveryCount++ < 4) {
				gatt.discoverServices();
				EHOILogger.getInstance(mContext).
					addLineToLogFile("Application was unable to discover valid services from a recurring peripheral and is retrying...");
			} else if (gatt_service == null) {
				gatt.disconnect();
				EHOILogger.getInstance(mContext).
					addLineToLogFile("Application found no valid services on a recurring peripheral and has disconnected.");
			} else {
				BluetoothGattCharacteristic gatt_characteristic = gatt_service.getCharacteristic(LeHelper.MEAS_DATA_UUID);
				gatt.readCharacteristic(gatt_characteristic);
				EHOILogger.getInstance(mContext).
					addLineToLogFile("Application is attempting to read measurement data from a recurring peripheral...");
			}
		}
		else {
			gatt.disconnect();

			EHOILogger.getInstance(mContext).
				addLineToLogFile("Application was unable to discover services from a recurring peripheral and has disconnected.");
			// Discovery failure ends the measurement here, so the wake lock is released on this
			// path.
			PowerManager.WakeLock lock = getWakeLock(mContext.getApplicationContext());
			if (lock.isHeld())
				lock.release();
		}
		
	}

	
}
