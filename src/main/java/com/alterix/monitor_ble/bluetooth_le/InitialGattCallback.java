package com.alterix.monitor_ble.bluetooth_le;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.alterix.monitor_ble.DBHelper;
import com.alterix.monitor_ble.Device;
import com.alterix.monitor_ble.EHOILogger;
import com.alterix.monitor_ble.SeresApplication;

/*
 * 	Callback for GATT operations related to the initial manual pairing of the device is done here.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class InitialGattCallback extends BluetoothGattCallback {

	/**
	 * Broadcast whenever pairing is abandoned: a failed read or write, a BOND step with no usable
	 * device record, or a disconnect or connection error while no paired device is stored.
	 */
	public static final String ACTION_LE_PAIR_FAIL = "com.alterix.monitor.bluetooth_le.InitialGattCallback.action.LE_PAIR_FAIL";
	/**
	 * Broadcast only after a connection error when a paired device is already stored, in place of
	 * a pairing failure.
	 */
	public static final String ACTION_LE_PAIR_RECONNECT = "com.alterix.monitor.bluetooth_le.InitialGattCallback.action.LE_PAIR_RECONNECT";

    /**
     * Treated the same as GATT_INSUFFICIENT_AUTHENTICATION: the failed read is retried instead of
     * ending the pairing.
     */
    private static final int GATT_AUTH_FAIL = 0x89;
    
	//DBhelper object used to access database
	private final DBHelper mDb;
	//Application context object to used when accessing database.
	private final Context mContext;
	//Handler created together with this callback.
	private final Handler mHandler;
	
	/* Stores the characteristics of the new Gatt device before added to the database, 
	 * isPaired() needs to be checked */
	private Device newDevice = null;

    /**
     * First measurement from the MEAS_DATA read. It is held here until the BOND write succeeds and
     * the stored device has a database id, and is only saved then.
     */
    private int newFlexSensor;
    private int newBattery;
    private int newXAccel;
    private int newYAccel;
    private int newZAccel;

    /**
     * Counts authentication retries of reads. It is reset to 0 on every new connection.
     */
    private int mErrorCount = 0;
	
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be built on a thread that
	 * has one.
	 */
	public InitialGattCallback(Context context){
		
		this.mDb = DBHelper.getInstance(context);
		this.mContext = context;
		this.mHandler = new Handler();
	}

    private void broadcastLePairingFail() {
        mContext.sendBroadcast(new Intent(ACTION_LE_PAIR_FAIL));
    }

    private void requestPersistentReconnection() {
        mContext.sendBroadcast(new Intent(ACTION_LE_PAIR_RECONNECT));
    }
	

	/*
	 * 	onCharacteristicRead
	 * 		Reads the calibration values as soon as the application connects to the application.
	 * 		Immediately after reading the calibration data, a request is performed to read the
	 * 		comparative measurement data.
	 */
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		
		/* On authentication errors the read is retried a limited number of times,
		 * any other error aborts the pairing.
		 */
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Pairing runs as a chain: discover services, read CAL_DATA, read MEAS_DATA, write
			// BOND, write TIMEOUT, disconnect. Each step is issued from the callback of the one
			// before, so only one GATT operation is pending at a time.
			if(characteristic.getUuid().equals(LeHelper.CAL_DATA_UUID)) {
                
                // Store the flat and bent calibration values
				//Two 16-bit values for the flat and bent calibration, followed by an 8-bit version
				int flatCal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				// getIntValue reads little-endian, so bytes 34 12 at offset 0 give flatCal 0x1234
				// = 4660. The version is the single byte at offset 4.
				int bentCal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                int calVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);

                //Create a new device
				BluetoothDevice new_gatt_device = gatt.getDevice();
                //Use the default id 0 until the device is actually added to the database.
                newDevice = new Device(0, new_gatt_device.getName(),
                        new_gatt_device.getAddress(), true, System.currentTimeMillis(), calVersion,
                        bentCal, flatCal, true);

                EHOILogger.getInstance(mContext).
                        addLineToLogFile(String.format("Application has successfully connected with device %s.",new_gatt_device.getName()));

				// Get the first measurement to populate database entries
                BluetoothGattCharacteristic gatt_characteristic = gatt
                        .getService(LeHelper.OSTOMI_SERV_UUID)
                        .getCharacteristic(LeHelper.MEAS_DATA_UUID);
		 		
		 		// The result comes back into this method through the MEAS_DATA branch below.
		 		gatt.readCharacteristic(gatt_characteristic);

		 	} else if(characteristic.getUuid().equals(LeHelper.MEAS_DATA_UUID)) {

				/* Bond with the device by writing "BOND" to
				 * the BOND_UUID characteristic in the OSTOMI_SERV_UUID service
				 */
                BluetoothGattCharacteristic bond_characteristic = gatt
                        .getService(LeHelper.OSTOMI_SERV_UUID)
                        .getCharacteristic(LeHelper.BOND_UUID);
			 	// setValue(String) stores the four character bytes of "BOND". The write result
			 	// arrives in onCharacteristicWrite.
			 	bond_characteristic.setValue("BOND");

			 	gatt.writeCharacteristic(bond_characteristic);

			 	//We'll save the first measurement values until they can be added to the database
				//FLEX_SENSOR, BATTERY are unsigned 16-bit values
				//X_ACCEL, Y_ACCEL, Z_ACCEL are signed 8-bit values
				newFlexSensor = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
				// The accelerometer bytes at offsets 4 to 6 are signed, so 0xFF reads as -1, not
				// 255.
				newBattery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
				newXAccel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 4);
				newYAccel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 5);
				newZAccel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 6);

			 }

		
			 } else if ((status == GATT_AUTH_FAIL || status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) &&
                mErrorCount < 4) {
             // Re-reads the characteristic that failed, looked up again in the service.
             BluetoothGattService gsvc = gatt.getService(LeHelper.OSTOMI_SERV_UUID);
             if (gsvc != null) {
                 BluetoothGattCharacteristic gchar = gsvc.getCharacteristic(characteristic.getUuid());
                 gatt.readCharacteristic(gchar);
             }
             // Incremented even when the service lookup returned null. Counts 0 to 3 allow four
             // retries, and the fifth failure falls to the branch below.
             mErrorCount++;

         } else {
             /* For now, if there were any errors in the connection or bonding process,
			  * disconnect and report that the pairing has failed.
			  */
             gatt.disconnect();
             broadcastLePairingFail();
        }
	}

    
	/*
	 *  onCharacteristicWrite
	 *  	this callback is executed everytime a characteristic is written.
	 *  	We check the UUID of the written characteristic to determine which
	 *  	action should be performed, if any.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if(characteristic.getUuid().equals(LeHelper.BOND_UUID)) {
				/* We've just attempted to bond, if the bond was successful then we should have field 
					PAIRED = true in our newDevice class, we add the device to the database, store
					the first measurement and write the hibernation timeout.
					
					If there was an error, invalid BT Address for example, then the paired field
					will be false and the pairing is reported as failed. Ensure that we close the
					connection here, there shouldn't be any harmful race conditions at this point.*/
				
					//If the newDevice has been correctly initialized: ADDR, NAME...
				if(newDevice != null) {
					 
					 // The device is stored with placeholder id 0. It is fetched again by address
					 // so the record carries the real id that addMeasurement needs.
					 mDb.addDevice(newDevice);
					 
					 /* Fetch the device that's been added */
					 Device dev = mDb.getDeviceFromAddress(gatt.getDevice().getAddress());
					 
					 // Pairing only goes on if the stored record exists and reports paired.
					 // Otherwise the failure is broadcast and the link is dropped.
					 if(dev != null && dev.isPaired()) {
						 // The sensor just paired replaces any sensor paired before it.
						 mDb.setDevicePaired(dev);
						 // Save the first measurement values to the database
						mDb.addMeasurement(newFlexSensor, newBattery, System.currentTimeMillis(), dev.getId(), newXAccel, newYAccel, newZAccel);

                         BluetoothGattCharacteristic gatt_characteristic = gatt
                                 .getService(LeHelper.OSTOMI_SERV_UUID)
                                 .getCharacteristic(LeHelper.TIMEOUT_UUID);
                        // The hibernation time depends on demo mode. Its write callback hits the
                        // TIMEOUT branch, which disconnects and so ends pairing.
                        gatt_characteristic.setValue(SeresApplication.inDemoMode(mContext)
                                ? SeresApplication.BLUETOOTH_LE_DEMO_HIBERNATION_TIME : SeresApplication.BLUETOOTH_LE_DEF_HIBERNATION_TIME);
                        gatt.writeCharacteristic(gatt_characteristic);

						 EHOILogger.getInstance(mContext).
						 		addLineToLogFile("Application successfully wrote a new characteristic to the paired sensor.");

					 }
					 else {
                         broadcastLePairingFail();
						 gatt.disconnect();
					 }					 
				}
				else {
                    // newDevice is still null if no CAL_DATA read succeeded on this callback
                    // before the BOND write completed.
                    broadcastLePairingFail();
					gatt.disconnect();
					EHOILogger.getInstance(mContext).
						addLineToLogFile("Application disconnected from peripheral after attempting to write a new characteristic due to an unknown error. The pairing has failed.");
				}
		 	}
            else if(characteristic.getUuid().equals(LeHelper.TIMEOUT_UUID)) {
                // Disconnect from the GATT server
                gatt.disconnect();

            }

		}
		else {
			// We weren't able to write the characteristic for some reason,
			// so the connection is closed no matter what.
            broadcastLePairingFail();
			// This also runs when the TIMEOUT write fails, after the device has already been
			// stored.
			gatt.disconnect();
			EHOILogger.getInstance(mContext).
	 			addLineToLogFile("Application disconnected from peripheral after attempting to write a new characteristic due to an unknown error (line 3).");
		}
	}


	//When connected or disconnected
    @SuppressLint("NewApi")
    @Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
				// Every connection starts with a fresh retry budget.
				mErrorCount = 0;
				EHOILogger.getInstance(mContext).
					addLineToLogFile("Application connected to peripheral successfully and is attempting to discover services.");
             }
             else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				 /* If a paired device exists, schedule the next scan,
				  * otherwise report that the pairing has failed.
				  */
				 if(mDb.getPairedDevice() != null) {
                     // Reached after pairing ends in a disconnect. With a paired device stored,
                     // the next scan is scheduled. Request code 0 with FLAG_CANCEL_CURRENT
                     // replaces any pending START_SCAN intent, so at most one is outstanding.
                     Intent restart_intent = new Intent(BluetoothLeReceiver.ACTION_START_SCAN);
                     PendingIntent pendingIntent = PendingIntent.getBroadcast(
                             mContext,
                             0,
                             restart_intent,
                             PendingIntent.FLAG_CANCEL_CURRENT);

                     // An alarm is used to schedule the next scan
                     AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(
                             Context.ALARM_SERVICE);

                     // From API 19, set() may be delayed by the system, so setExact keeps the
                     // timing. The offset is in milliseconds: 45000 is 45 s, and the demo value is
                     // 6 ms.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                         alarmManager.setExact(
                                 AlarmManager.RTC_WAKEUP,
                                 System.currentTimeMillis()
                                         + (SeresApplication.inDemoMode(mContext) ? BluetoothLeService.DEMO_RESCAN_TIME : BluetoothLeService.RESCAN_TIME),
                                 pendingIntent);
                     else
                         alarmManager.set(
                                 AlarmManager.RTC_WAKEUP,
                                 System.currentTimeMillis()
                                 + (SeresApplication.inDemoMode(mContext) ? BluetoothLeService.DEMO_RESCAN_TIME : BluetoothLeService.RESCAN_TIME),
                                 pendingIntent);
                 } else {
                     broadcastLePairingFail();
				 }
                 gatt.disconnect();
                 // After close() this gatt object must not be used again.
                 gatt.close();
				 EHOILogger.getInstance(mContext).
				 	addLineToLogFile("Application disconnected from peripheral.");
             }
		 
        } else {
			/* If an error occurred while initializing connection with device, 
			 * then we don't need to attempt a bonding process.
			 */
			gatt.disconnect();
			gatt.close();
			// A connection error with a paired device already stored asks for reconnection.
			// Without one, the pairing is reported as failed.
			if(mDb.getPairedDevice() != null) {
				// Request a persistent reconnection
                requestPersistentReconnection();
                EHOILogger.getInstance(mContext).
                        addLineToLogFile("Application was disconnected from peripheral and is now attempting to reconnect...");
			}
            else {
                broadcastLePairingFail();
                EHOILogger.getInstance(mContext).
                        addLineToLogFile("Application has disconnected from peripheral. No paired sensor exists to attempt a reconnection.");
            }
			
		}
		

	}

	/*
	 * 	onServicesDiscovered()
	 * 		Reads the calibration data as soon as the services are discovered.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		
		/* We can assume that we're always pairing with the same service */
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// Read calibration data 
			BluetoothGattService gatt_service = gatt.getService(LeHelper.OSTOMI_SERV_UUID);

			if(gatt_service == null){ 
				// Rediscovery calls back into this method, so this repeats until the service
				// appears or discovery reports an error.
				gatt.discoverServices();
				EHOILogger.getInstance(mContext).
					addLineToLogFile("Application was unable to discover valid services from this peripheral and is retrying...");
			} else {
				BluetoothGattCharacteristic gatt_characteristic = gatt_service.getCharacteristic(LeHelper.CAL_DATA_UUID);
				gatt.readCharacteristic(gatt_characteristic);
				EHOILogger.getInstance(mContext).
					addLineToLogFile("Application is attempting to read calibration data from peripheral...");
			}
		}
		else {
			// No pairing failure is broadcast on this path.
			gatt.disconnect();
			EHOILogger.getInstance(mContext).
				addLineToLogFile("Application was unable to discover services from this peripheral and has disconnected.");
		}
		
	}

	
}
