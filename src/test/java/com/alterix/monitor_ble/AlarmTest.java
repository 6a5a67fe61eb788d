/*
 * Robolectric tests of the alarm feature that drive the UI, DBHelper and the services through
 * helpers inherited from AppTest. They cover adding, moving and deleting levels in the Alarms tab,
 * and a level crossing that starts AlarmActivity, whose check stores a measurement. They also
 * cover notify-only levels, which fire only on an upward crossing, a sharp drop that re-arms the
 * alarms, and the wake check that reconnects or unpairs a sensor according to how long it has been
 * silent. Several tests depend on the sensor readings and percentages given in their assertions,
 * for example 350 showing as 69%.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.SensorStandIn;

public class AlarmTest extends AppTest {
    /**
     * The same content URI is registered with ShadowMediaPlayer in the crossing test, so that
     * AlarmActivity can prepare and start it.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alarmLevelsAreAddedChangedAndDeletedFromTheAlarmsTab() throws Exception {
        MainActivity main = startApp();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(SeresApplication.ALARM_TAB_POS);
        idle();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this finds the Alarms tab fragment.
        View tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container
                + ":" + SeresApplication.ALARM_TAB_POS).getView();

        tab.findViewById(R.id.btn_add_alarm).performClick();
        AlertDialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_alarm_level)).setProgress(70);
        ((SeekBar) dialog.findViewById(R.id.sb_alarm_volume)).setProgress(3);
        ((CheckBox) dialog.findViewById(R.id.cb_notify)).setChecked(true);
        dialog.findViewById(R.id.btn_ringtone).performClick();
        // Catches the picker intent and feeds a result back through the activity, which sends it
        // on to AlarmFragment.onActivityResult.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(RINGTONE)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Alarm[] alarms = DBHelper.getInstance(app).getAlarms();
        assertEquals(1, alarms.length);
        assertEquals(70, alarms[0].getLevel());
        assertEquals(3, alarms[0].getVolume());
        assertEquals(RINGTONE, alarms[0].getRingtone());
        assertTrue(alarms[0].getNotify());
        ListView list = tab.findViewById(R.id.alarm_list);
        assertEquals(1, list.getCount());
        // The row text begins with the level as a percentage.
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("70%"));

        // Moving the alarm onto a level that another alarm has replaces that alarm.
        DBHelper.getInstance(app).addAlarm(new Alarm(80, null, 1, false));
        // Lets the alarms-change broadcast reload the list, so the list now holds both alarms; the
        // test relies on row 0 still being the 70% alarm.
        idle();
        shadowOf(list).performItemClick(0);
        dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_alarm_level)).setProgress(80);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        alarms = DBHelper.getInstance(app).getAlarms();
        // Moving the 70% alarm to 80 leaves one alarm, so the alarm stored at 80 was replaced, and
        // the moved alarm keeps its ringtone.
        assertEquals(1, alarms.length);
        assertEquals(80, alarms[0].getLevel());
        assertEquals(RINGTONE, alarms[0].getRingtone());
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("80%"));

        shadowOf(list).performItemClick(0);
        // The neutral button is Delete, which the dialog shows only for an existing alarm.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, DBHelper.getInstance(app).getAlarms().length);
        assertEquals(0, list.getCount());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Picks the AlarmActivity launch out of the intents the app has started, or returns null when
     * there is none.
     */
    private Intent alarmActivityIntent() {
        for (Intent i : scheduled()) {
            if (i.getComponent() != null && AlarmActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void crossingALevelStartsTheAlarmAndItsCheckIsStored() throws Exception {
        int device = pairSensor();
        DBHelper.getInstance(app).addAlarm(new Alarm(50, RINGTONE, 5, false));
        runServices();
        long now = System.currentTimeMillis();
        reading(device, 330, now - 60000);
        // A reading of 330 stays below the 50% level, so no alarm starts.
        assertNull(alarmActivityIntent());
        reading(device, 350, now);

        Intent alarm = alarmActivityIntent();
        // Going from 330 to 350 crosses 50%, and the alarm carries the reading's 69%, not the
        // level's 50.
        assertEquals(69, alarm.getIntExtra(AlarmActivity.EXTRA_LEVEL, 0));
        assertEquals(5, alarm.getIntExtra(AlarmActivity.EXTRA_VOLUME, 0));
        assertEquals(RINGTONE, alarm.getStringExtra(AlarmActivity.EXTRA_RINGTONE));
        // The measurement time travels under a key that AlarmActivity does not declare as a
        // constant, so it is spelled out here.
        assertEquals(now, alarm.getLongExtra("com.alterix.monitor.AlarmActivity.EXTRA_MEASTIME", 0));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, alarm).setup().get();
        assertEquals("The bag is 69% full", ((TextView) activity.findViewById(R.id.tv_alarm_level)).getText().toString());
        // The alarm's volume of 5 was applied to the alarm stream before playback.
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM));

        activity.findViewById(R.id.btn_alarm_dismiss).performClick();
        idle();
        View check = activity.getSupportFragmentManager().findFragmentByTag("verify_alarm").getView();
        ((SeekBar) check.findViewById(R.id.sb_volume_slider)).setProgress(50);
        check.findViewById(R.id.btn_adjust_volume).performClick();
        idle();
        Measurement last = DBHelper.getInstance(app).getLastMeasurement();
        // With the slider at 50, the stored measurement is expected to be 70.5 within 0.5, and
        // saving it finishes AlarmActivity.
        assertEquals(139.5 - 69, last.getVolume(), 0.5);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNotifyOnlyLevelPostsANotificationAndFiresOnlyWhenCrossedFromBelow() throws Exception {
        int device = pairSensor();
        DBHelper.getInstance(app).addAlarm(new Alarm(50, RINGTONE, 5, true));
        DBHelper.getInstance(app).addAlarm(new Alarm(80, RINGTONE, 5, true));
        runServices();
        long now = System.currentTimeMillis();
        reading(device, 330, now - 4000);
        // With levels at 50 and 80, a reading of 330 triggers neither.
        assertNull(shadowOf(notifications()).getNotification(SeresApplication.ALARM_NOTIFICATION_ID));

        reading(device, 340, now - 3000);
        // A reading of 340, shown as 55%, crosses 50, and a notify-only level posts a notification
        // with this text instead of starting AlarmActivity.
        assertEquals("The bag is 55% full.", shadowOf(shadowOf(notifications())
                .getNotification(SeresApplication.ALARM_NOTIFICATION_ID)).getContentText().toString());
        notifications().cancelAll();

        // Already above 50 and not yet at 80: nothing fires.
        reading(device, 350, now - 2000);
        // A reading of 350 is still above 50 and below 80, so the 50 level does not fire again.
        assertNull(shadowOf(notifications()).getNotification(SeresApplication.ALARM_NOTIFICATION_ID));

        reading(device, 360, now - 1000);
        // A reading of 360 reaches the 80 level.
        assertNotNull(shadowOf(notifications()).getNotification(SeresApplication.ALARM_NOTIFICATION_ID));
    }

    @Test
    public void aSharpDropCountsAsABagChangeAndReArmsTheAlarms() throws Exception {
        int device = pairSensor();
        DBHelper.getInstance(app).addAlarm(new Alarm(50, RINGTONE, 5, true));
        runServices();
        long now = System.currentTimeMillis();
        reading(device, 350, now - 3000);
        notifications().cancelAll();

        reading(device, 320, now - 2000);
        // Falling from 350 to 320 is treated as a bag change: it posts the disconnect notification
        // and no alarm.
        assertNotNull(shadowOf(notifications()).getNotification(SeresApplication.DISCONNECT_NOTIFICATION_ID));
        assertNull(shadowOf(notifications()).getNotification(SeresApplication.ALARM_NOTIFICATION_ID));

        reading(device, 340, now - 1000);
        // After the drop, rising to 340 fires the 50 level again, which shows that the drop
        // re-armed it.
        assertNotNull(shadowOf(notifications()).getNotification(SeresApplication.ALARM_NOTIFICATION_ID));
    }

    @Test
    public void aSensorSilentForOverThreeMinutesIsUnpaired() throws Exception {
        int device = pairSensor();
        // A last reading four minutes old exceeds the three-minute limit, so the wake check
        // unpairs the sensor and posts the timeout notification.
        reading(device, 330, System.currentTimeMillis() - 4 * 60 * 1000);
        app.sendBroadcast(new Intent(AlarmReceiver.ACTION_WAKE_CHECK));
        runServices();

        assertNull(DBHelper.getInstance(app).getPairedDevice());
        assertNotNull(shadowOf(notifications()).getNotification(SeresApplication.TIMEOUT_NOTIFICATION_ID));
    }

    @Test
    public void aSensorSilentForTwoToThreeMinutesIsReconnected() throws Exception {
        SensorStandIn sensor = new SensorStandIn(adapter(), SENSOR_ADDRESS, "Sensor-1", 700, 300, 2);
        int device = pairSensor();
        reading(device, 330, System.currentTimeMillis() - 150 * 1000);
        app.sendBroadcast(new Intent(AlarmReceiver.ACTION_WAKE_CHECK));
        runServices();
        // A last reading 150 seconds old falls between two and three minutes and triggers exactly
        // one reconnect.
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());

        // Under two minutes only the next check is set.
        reading(device, 330, System.currentTimeMillis() - 100 * 1000);
        app.sendBroadcast(new Intent(AlarmReceiver.ACTION_WAKE_CHECK));
        runServices();
        // At 100 seconds the connection count stays at one, so no reconnect happened, and the
        // sensor remains paired with no timeout notification.
        assertEquals(1, shadowOf(sensor.device).getBluetoothGatts().size());
        assertNotNull(DBHelper.getInstance(app).getPairedDevice());
        assertNull(shadowOf(notifications()).getNotification(SeresApplication.TIMEOUT_NOTIFICATION_ID));
    }
}
