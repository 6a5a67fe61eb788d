package com.alterix.monitor_ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Runs each test on a fresh app: its singletons are dropped with the last test's files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SENSOR_ADDRESS = "00:11:22:33:44:55";
    protected Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> singleton : new Class<?>[] { DBHelper.class, EHOILogger.class }) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers pending broadcasts and runs every service they start, as the system would. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void runServices() throws Exception {
        idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class service = Class.forName(started.getComponent().getClassName());
            Robolectric.buildIntentService((Class<? extends IntentService>) service, started).create().handleIntent();
        }
    }

    protected BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The intents of the alarms set with AlarmManager, soonest first. */
    protected List<Intent> scheduled() {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            intents.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return intents;
    }

    /** Pairs a sensor calibrated at 300 bent and 700 flat, as pairing stores it; returns its id. */
    protected int pairSensor() throws Exception {
        DBHelper db = DBHelper.getInstance(app);
        db.addDevice(new Device(0, "Sensor-1", SENSOR_ADDRESS, true, System.currentTimeMillis(), 2, 300, 700, true));
        runServices();
        return db.getPairedDevice().getId();
    }

    /** Stores a reading of that sensor: flex 320 is 25% full, 330 40%, 340 56%, 350 70%, 360 83%. */
    protected void reading(int device, int flex, long time) throws Exception {
        DBHelper.getInstance(app).addMeasurement(flex, 900, time, device, 0, 0, 64);
        runServices();
    }

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
