// Stand-in for the bag sensor (a Bluetooth LE device), played through Robolectric's shadows; see the class comment.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the bag sensor, a Bluetooth LE device, played through Robolectric's Bluetooth
 * shadows. It advertises the sensor's service and state, and answers a connection the app opens
 * with its calibration and its current reading, takes the BOND and hibernation writes, then
 * hibernates and disconnects, as the sensor does.
 */
public final class SensorStandIn {
    private static final UUID SERVICE = UUID.fromString("000008bc-aa3a-4e5b-a0a3-06bb01569562");
    private static final UUID MEAS_DATA = UUID.fromString("000108bc-aa3a-4e5b-a0a3-06bb01569562");
    private static final UUID CAL_DATA = UUID.fromString("000208bc-aa3a-4e5b-a0a3-06bb01569562");
    private static final UUID BOND = UUID.fromString("000808bc-aa3a-4e5b-a0a3-06bb01569562");
    private static final UUID TIMEOUT = UUID.fromString("000708bc-aa3a-4e5b-a0a3-06bb01569562");
    private static final short COMPANY_ID = 0x0FFF;
    private static final byte STATE_CALIBRATED = 0x02;
    private static final byte STATE_READY = 0x03;
    private static final int RSSI = -60;

    public final BluetoothDevice device;
    private final int mFlatCal;
    private final int mBentCal;
    private final int mVersion;
    private byte[] mReading;
    private boolean mBonded;
    private byte mHibernation;

    /** A calibrated sensor, seen by the phone's (enabled) adapter. */
    public SensorStandIn(BluetoothAdapter adapter, String address, String name, int flatCal, int bentCal, int version) {
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        mFlatCal = flatCal;
        mBentCal = bentCal;
        mVersion = version;
    }

    /** Takes a new reading: the flex sensor and battery values and the acceleration. */
    public void measure(int flex, int battery, int x, int y, int z) {
        mReading = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) flex).putShort((short) battery)
                .put((byte) x).put((byte) y).put((byte) z).array();
    }

    public boolean isBonded() {
        return mBonded;
    }

    public byte hibernationTime() {
        return mHibernation;
    }

    /** The advertising data: the 128-bit service UUID, then the state after a company id. */
    public byte[] advertisement() {
        ByteBuffer adv = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        adv.put((byte) 4).put((byte) 0xFF).putShort(COMPANY_ID)
                .put(mReading == null ? STATE_CALIBRATED : STATE_READY);
        return adv.array();
    }

    /** Advertises once to a scan started with BluetoothAdapter.startLeScan. */
    public void advertise(BluetoothAdapter.LeScanCallback callback) {
        callback.onLeScan(device, RSSI, advertisement());
    }

    /** Advertises once to a scan started with BluetoothLeScanner.startScan. */
    public void advertise(ScanCallback callback) {
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement()), RSSI, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Answers the newest connection the app opened to this sensor: accepts it, serves the
     * sensor's service while the app reads and writes, then hibernates and disconnects.
     */
    public BluetoothGatt answerConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(readable(CAL_DATA, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) mFlatCal).putShort((short) mBentCal).put((byte) mVersion).array()));
        service.addCharacteristic(readable(MEAS_DATA, mReading == null ? new byte[7] : mReading));
        BluetoothGattCharacteristic bond = writable(BOND);
        BluetoothGattCharacteristic timeout = writable(TIMEOUT);
        service.addCharacteristic(bond);
        service.addCharacteristic(timeout);
        shadowOf(gatt).addDiscoverableService(service);
        Link link = new Link(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);

        // The app's reads and writes all answer within this call.
        shadowOf(gatt).notifyConnection(device.getAddress());

        if (bond.getValue() != null && Arrays.equals(bond.getValue(), "BOND".getBytes())) {
            mBonded = true;
        }
        if (timeout.getValue() != null && timeout.getValue().length > 0) {
            mHibernation = timeout.getValue()[0];
        }
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        return gatt;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * The radio link: it hands the app each event after the app's call that caused it has
     * returned, in order, as a radio does, and reports a disconnect once.
     */
    private static final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;
        private final ArrayDeque<Runnable> mPending = new ArrayDeque<>();
        private boolean mDelivering;
        private boolean mDown;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        private void deliver(Runnable event) {
            mPending.add(event);
            if (mDelivering) return;
            mDelivering = true;
            while (!mPending.isEmpty()) mPending.poll().run();
            mDelivering = false;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mDown) return;
                mDown = true;
            }
            deliver(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            deliver(() -> mApp.onCharacteristicRead(gatt, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            deliver(() -> mApp.onCharacteristicWrite(gatt, c, status));
        }
    }
}
