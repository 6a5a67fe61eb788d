/*
 * Takes the Status tab through its states and checks its texts and views. The first test goes from
 * Bluetooth off with an enable request, to no paired sensor, to a paired sensor without readings,
 * and then to readings that show the level gauge and, after enough low battery values, a
 * low-battery message. The second test adds a device paired seven months ago and expects the
 * battery button to open an https page.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;

public class StatusTest extends AppTest {
    private MainActivity main;

    /**
     * Reads the current text of a TextView in the started activity; main must be set by startApp
     * first.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void theStatusFollowsBluetoothThePairedSensorAndItsReadings() throws Exception {
        // The adapter is disabled before startApp, so the first status the screen shows is
        // Bluetooth off, and optButton then asks the system to enable it.
        shadowOf(adapter()).setEnabled(false);
        main = startApp();
        assertEquals("Bluetooth is off", text(R.id.status1));
        main.findViewById(R.id.optButton).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(adapter()).setEnabled(true);
        // Enabling the adapter is followed by the ACTION_STATE_CHANGED broadcast and by idle(), so
        // any receiver the app registered has run before the status is read.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals("No sensor paired", text(R.id.status1));
        assertEquals(View.INVISIBLE, visibility(R.id.level_gauge));

        int id = pairSensor();
        assertEquals("No readings yet", text(R.id.status1));
        assertEquals("Sensor-1", text(R.id.paired_device_textview));

        DBHelper db = DBHelper.getInstance(app);
        // The first reading passes 330 as its first value, and the gauge is expected to show level
        // 40 for it; before this reading the gauge stayed invisible.
        db.addMeasurement(330, 900, System.currentTimeMillis(), id, 0, 0, 64);
        idle();
        assertEquals("", text(R.id.status1));
        assertEquals(View.VISIBLE, visibility(R.id.level_gauge));
        assertEquals(40, ((Gauge) main.findViewById(R.id.level_gauge)).getLevel());
        assertTrue(text(R.id.tv_last_measurment).startsWith("Last reading: "));
        assertEquals("", text(R.id.tv_battery_low));
        assertEquals(View.INVISIBLE, visibility(R.id.img_btn_battery_low));

        // Three readings at or below the LE threshold
        db.addMeasurement(330, 850, System.currentTimeMillis() + 1, id, 0, 0, 64);
        // Each later reading's time is one millisecond past the one before, so every reading has
        // its own timestamp.
        db.addMeasurement(330, 860, System.currentTimeMillis() + 2, id, 0, 0, 64);
        idle();
        // Two readings in the low range are not yet enough; the message shows only after the
        // third, at 862.
        assertEquals("", text(R.id.tv_battery_low));
        db.addMeasurement(330, 862, System.currentTimeMillis() + 3, id, 0, 0, 64);
        idle();
        assertEquals("The sensor battery is low.", text(R.id.tv_battery_low));

        main.findViewById(R.id.paired_device_button).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("device_fragment") instanceof DeviceFragment);
    }

    @Test
    public void aSensorPairedOverSixMonthsAgoOffersNewOnes() {
        shadowOf(adapter()).setEnabled(true);
        Calendar paired = Calendar.getInstance();
        paired.add(Calendar.MONTH, -7);
        // The device goes into the database before startApp, so the screen's first look at the
        // pairing date already finds it seven months old.
        DBHelper.getInstance(app).addDevice(new Device(0, "Sensor-1", "00:11:22:33:44:55", true,
                paired.getTimeInMillis(), 2, 300, 700, true));
        main = startApp();
        // With that age the battery button is visible although no reading has been stored, and a
        // click starts an ACTION_VIEW intent for an https address.
        assertEquals(View.VISIBLE, visibility(R.id.img_btn_battery_low));
        main.findViewById(R.id.img_btn_battery_low).performClick();
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertTrue(purchase.getDataString().startsWith("https://"));
    }
}
