/*
 * Drives pairing, scanning and reading through SensorStandIn objects on the shadow Bluetooth
 * adapter. It then checks the database, the sensor's bond and hibernation time, scheduled alarms
 * and the device dialog's status text. Pairing starts from the device dialog and feeds
 * advertisements to the LE scanner's callback. Recurring reads start from an ACTION_START_SCAN
 * broadcast and use the adapter's single LE scan callback. Some tests call the GATT callbacks by
 * hand on a connection made outside the app to reach failure paths. The remaining tests check
 * advertisement parsing, per-axis volume calibration and the battery age rule.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alterix.monitor_ble.bluetooth_le.BluetoothLeReceiver;
import com.alterix.monitor_ble.bluetooth_le.BluetoothLeService;
import com.alterix.monitor_ble.bluetooth_le.InitialGattCallback;
import com.alterix.monitor_ble.bluetooth_le.LeHelper;
import com.alterix.monitor_ble.bluetooth_le.RecurringGattCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.SensorStandIn;

public class SensorTest extends AppTest {

    private SensorStandIn sensor() {
        // Uses the same 700 and 300 bounds and version 2 that pairSensor stores, so readings
        // convert the same way.
        return new SensorStandIn(adapter(), SENSOR_ADDRESS, "Sensor-1", 700, 300, 2);
    }

    private boolean startScanScheduled() {
        for (Intent i : scheduled()) {
            // True if any scheduled alarm carries ACTION_START_SCAN, whatever its place in the
            // queue.
            if (BluetoothLeReceiver.ACTION_START_SCAN.equals(i.getAction())) return true;
        }
        return false;
    }

    private DeviceFragment openDeviceDialog(MainActivity main) {
        main.findViewById(R.id.paired_device_button).performClick();
        idle();
        return (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag("device_fragment");
    }

    @Test
    public void pairingFromTheStatusTabStoresTheSensorAndItsFirstReading() {
        SensorStandIn sensor = sensor();
        // The reading is set before pairing so the first connection has one to deliver; flex 330
        // between 300 and 700 gives the 0.405 checked below.
        sensor.measure(330, 900, 0, 0, 64);
        MainActivity main = startApp();
        DeviceFragment dialog = openDeviceDialog(main);
        dialog.getDialog().findViewById(R.id.btn_pair).performClick();
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // Advertising on the scan callback that the pair button registered leads to a connection,
        // which answerConnection then serves.
        sensor.advertise(shadowOf(scanner).getScanCallbacks().iterator().next());
        sensor.answerConnection();
        idle();

        Device paired = DBHelper.getInstance(app).getPairedDevice();
        assertEquals(SENSOR_ADDRESS, paired.getAddress());
        assertEquals(700, paired.getUpperBound());
        assertEquals(300, paired.getLowerBound());
        assertEquals(2, paired.getVersion());
        assertEquals(0.405, DBHelper.getInstance(app).getLastMeasurement().getResult(), 0.01);
        assertTrue(sensor.isBonded());
        // Pairing bonds the sensor and sets its hibernation time to 60.
        assertEquals(60, sensor.hibernationTime());
        assertTrue(startScanScheduled());
        // The scan is stopped once pairing ends.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals("Paired sensor: Sensor-1",
                ((TextView) dialog.getDialog().findViewById(R.id.tv_device_status)).getText().toString());

        dialog.getDialog().findViewById(R.id.btn_unpair).performClick();
        assertNull(DBHelper.getInstance(app).getPairedDevice());

        // A search that finds nothing stops at the scan time and says so.
        idle();
        // No sensor advertises this time, so advancing the clock by SCAN_TIMEOUT must end the scan
        // on its own.
        dialog.getDialog().findViewById(R.id.btn_pair).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(BluetoothLeService.SCAN_TIMEOUT, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals("No sensor paired",
                ((TextView) dialog.getDialog().findViewById(R.id.tv_device_status)).getText().toString());
    }

    @Test
    public void pairingASecondSensorReplacesTheFirstOverOneConnection() throws Exception {
        SensorStandIn second = new SensorStandIn(adapter(), "66:77:88:99:AA:BB", "Sensor-2", 700, 300, 2);
        second.measure(330, 900, 0, 0, 64);
        pairSensor();
        MainActivity main = startApp();
        DeviceFragment dialog = openDeviceDialog(main);
        dialog.getDialog().findViewById(R.id.btn_pair).performClick();
        ScanCallback scan = shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        second.advertise(scan);
        // The same advertisement arriving twice while the first connection is pending must open
        // only one GATT connection.
        second.advertise(scan);
        assertEquals(1, shadowOf(second.device).getBluetoothGatts().size());
        second.answerConnection();
        idle();

        // Pairing the second sensor replaces the stored pairing rather than adding one.
        assertEquals("66:77:88:99:AA:BB", DBHelper.getInstance(app).getPairedDevice().getAddress());
        assertEquals("Paired sensor: Sensor-2",
                ((TextView) dialog.getDialog().findViewById(R.id.tv_device_status)).getText().toString());
    }

    @Test
    public void aStartScanBroadcastStoresANewReadingAndSchedulesTheNext() throws Exception {
        SensorStandIn sensor = sensor();
        pairSensor();
        // Flex 340 gives 0.557, matching the 56% full noted for it.
        sensor.measure(340, 900, 0, 0, 64);
        app.sendBroadcast(new Intent(BluetoothLeReceiver.ACTION_START_SCAN));
        runServices();
        // The recurring scan registers on the adapter's single LE scan callback, not the scanner's
        // callbacks.
        sensor.advertise(shadowOf(adapter()).getSingleLeScanCallback());
        sensor.answerConnection();
        idle();

        assertEquals(0.557, DBHelper.getInstance(app).getLastMeasurement().getResult(), 0.01);
        // A new start-scan alarm is set after the reading is stored.
        assertTrue(startScanScheduled());
    }

    @Test
    public void theScanConnectsOnlyToThePairedSensorWithAReading() throws Exception {
        SensorStandIn sensor = sensor();
        SensorStandIn other = new SensorStandIn(adapter(), "66:77:88:99:AA:BB", "Sensor-2", 700, 300, 2);
        other.measure(340, 900, 0, 0, 64);
        pairSensor();
        app.sendBroadcast(new Intent(BluetoothLeReceiver.ACTION_START_SCAN));
        runServices();

        other.advertise(shadowOf(adapter()).getSingleLeScanCallback());
        sensor.advertise(shadowOf(adapter()).getSingleLeScanCallback());
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        // An unpaired sensor with a reading and the paired sensor without one are both passed
        // over.
        assertTrue(shadowOf(sensor.device).getBluetoothGatts().isEmpty());

        sensor.measure(340, 900, 0, 0, 64);
        sensor.advertise(shadowOf(adapter()).getSingleLeScanCallback());
        // Once the paired sensor has a reading, one advertisement opens exactly one connection.
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
    }

    @Test
    public void aFailedWriteEndsPairingAndAConnectionErrorAsksForAScan() throws Exception {
        sensor();
        MainActivity main = startApp();
        DeviceFragment dialog = openDeviceDialog(main);
        dialog.getDialog().findViewById(R.id.btn_pair).performClick();
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // A connection with no callback supplies a gatt object, and the callbacks below are
        // invoked by hand to reach their failure paths.
        BluetoothGatt gatt = adapter().getRemoteDevice(SENSOR_ADDRESS).connectGatt(app, false, null);

        InitialGattCallback callback = new InitialGattCallback(app);
        // A failed write to the bond characteristic ends pairing: the status text says so, the
        // scan stops and nothing is stored.
        callback.onCharacteristicWrite(gatt, new BluetoothGattCharacteristic(LeHelper.BOND_UUID, 0, 0), BluetoothGatt.GATT_FAILURE);
        idle();
        assertEquals("Pairing failed. Please try again.",
                ((TextView) dialog.getDialog().findViewById(R.id.tv_device_status)).getText().toString());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertNull(DBHelper.getInstance(app).getPairedDevice());

        // With a sensor already paired, a connection error asks for a new scan instead.
        pairSensor();
        // Once a sensor is paired, a failed disconnect starts BluetoothLeService with ACTION_SCAN
        // rather than ending pairing.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.ACTION_SCAN, started.getAction());
    }

    @Test
    public void aSensorOfferingNoMeasurementServiceIsDisconnectedAfterFourRetries() {
        sensor();
        BluetoothGatt gatt = adapter().getRemoteDevice(SENSOR_ADDRESS).connectGatt(app, false, null);
        shadowOf(gatt).notifyConnection(SENSOR_ADDRESS);
        // The sensor offers only this service, not the measurement one.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        RecurringGattCallback callback = new RecurringGattCallback(app);
        for (int discovery = 0; discovery < 4; discovery++) {
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        }
        assertTrue(shadowOf(gatt).isConnected());
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Four discoveries without the measurement service keep the connection, and the fifth
        // disconnects.
        assertFalse(shadowOf(gatt).isConnected());
    }

    @Test
    public void theScanAndAlarmServicesEndTheirWorkersWhenDestroyed() throws Exception {
        for (Class<? extends IntentService> service : List.of(BluetoothLeService.class, AlarmService.class)) {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            // The threads alive before create are recorded so that the worker create starts can be
            // told apart by its IntentService[ name.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(service).create();
            Thread worker = null;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().startsWith("IntentService[")) worker = t;
            }
            controller.destroy();
            // Waits up to five seconds for the worker to end after destroy.
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
    }

    @Test
    public void advertisementsAreParsedForTheServiceAndState() {
        SensorStandIn sensor = sensor();
        assertTrue(LeHelper.isOstomiLE(sensor.advertisement()));
        assertEquals(LeHelper.STATE_CALIBRATED, LeHelper.deviceState(sensor.advertisement()));
        sensor.measure(330, 900, 0, 0, 64);
        // Once the sensor holds a reading, its advertised state is 3 rather than STATE_CALIBRATED.
        assertEquals(3, LeHelper.deviceState(sensor.advertisement()));

        // A 16-bit service list and a manufacturer structure too short for the state byte
        byte[] other = { 3, 0x03, 0x0D, 0x18, 3, (byte) 0xFF, 0x34, 0x12 };
        // Each structure starts with a length byte that counts its type byte and data, here 3
        // each, so each carries two data bytes. 0x03 marks the service list and 0xFF the
        // manufacturer data.
        assertFalse(LeHelper.isOstomiLE(other));
        assertEquals(LeHelper.STATE_ERROR, LeHelper.deviceState(other));
    }

    @Test
    public void eachAxisWeighsItsOwnCalibration() {
        // Only the three arguments after true differ between these objects: 64 in the third gives
        // the z-axis case, and 64 in the second gives the y-axis case.
        Measurement z = new Measurement(1, 700, 300, 310, 900, 0, 1, true, 0, 0, 64, 0, false);
        float r = z.getRadius();
        // The expected z volume is sqrt(A / (r(D + r^2 C) - B)), using the z constants and the
        // radius the object itself derives.
        double expectedZ = Math.sqrt(Measurement.CALIB_A_Z
                / (r * (Measurement.CALIB_BLE_D_Z + r * r * Measurement.CALIB_BLE_C_Z) - Measurement.CALIB_B_Z));
        assertEquals(expectedZ, z.getVolume(), 0.01);

        Measurement y = new Measurement(1, 700, 300, 310, 900, 0, 1, true, 0, 64, 0, 0, false);
        double expectedY = Math.sqrt(Measurement.CALIB_A_Y
                / (r * (Measurement.CALIB_BLE_D_Y + r * r * Measurement.CALIB_BLE_C_Y) - Measurement.CALIB_B_Y));
        assertEquals(expectedY, y.getVolume(), 0.01);

        // Equal x and z shares average the two axes' volumes.
        Measurement xz = new Measurement(1, 700, 300, 310, 900, 0, 1, true, 64, 0, 64, 0, false);
        Measurement x = new Measurement(1, 700, 300, 310, 900, 0, 1, true, 64, 0, 0, 0, false);
        // With the share split evenly between x and z, the volume is the mean of the pure x and
        // pure z volumes.
        assertEquals((x.getVolume() + expectedZ) / 2, xz.getVolume(), 0.01);
    }

    @Test
    public void theBatteryIsLowSixMonthsAfterPairing() {
        Calendar paired = Calendar.getInstance();
        paired.add(Calendar.MONTH, -5);
        DBHelper db = DBHelper.getInstance(app);
        db.addDevice(new Device(0, "Sensor-1", SENSOR_ADDRESS, true, paired.getTimeInMillis(), 2, 300, 700, true));
        // A sensor paired five months ago is not yet low.
        assertFalse(db.checkPairedDeviceForLowBattery());

        paired.add(Calendar.MONTH, -2);
        // The pairing date is now seven months back; clearing the pairings first leaves only this
        // older device paired.
        db.clearPairings();
        db.addDevice(new Device(0, "Sensor-1", SENSOR_ADDRESS, true, paired.getTimeInMillis(), 2, 300, 700, true));
        assertTrue(db.checkPairedDeviceForLowBattery());
    }
}
