package com.alterix.monitor_ble;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.alterix.monitor_ble.bluetooth_le.RecurringGattCallback;

import java.text.DateFormat;

/**
 * Handles alarm-change, new-measurement, reset and timeout-check intents one at a time on a worker
 * thread. It keeps the last fired and next pending alarm levels as percentages in its own
 * preferences file, with -1 meaning none.
 */
public final class AlarmService extends IntentService {
	private final static String ALARM_PREFS = "AlarmService";
	private final static String LAST_ALARM_KEY = "lastAlarm";
	protected static final String ACTION_ALARM_CHANGE = "com.alterix.monitor.AlarmService.action.ALARM_CHANGE";
	private SharedPreferences mSettings;
	private final static String NEXT_ALARM_KEY = "nextAlarm";
	private static final String TAG = "AlarmService";
	protected static final String ACTION_NEW_MEASURE = "com.alterix.monitor.AlarmService.action.NEW_MEASURE";
	protected static final String ACTION_RESET = "com.alterix.monitor.AlarmService.action.RESET";
	protected static final String ACTION_CHECK_TIMEOUT = "com.alterix.monitor.AlarmService.action.CHECK_TIMEOUT";
	
	/**
	 * One partial wake lock is shared by every call. It is reference counted, so each acquire
	 * stays in force until a matching release.
	 */
	private static volatile PowerManager.WakeLock lockStatic=null;
	
	/**
	 * Synchronized so that two first calls cannot each create a separate lock.
	 */
	synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
		if (lockStatic==null) {
			PowerManager mgr=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
			lockStatic=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}
	
	public AlarmService() {
		super("AlarmService");
	}

	/**
	 * Picks the smallest configured level strictly above the last fired one. Example: levels 20,
	 * 50, 80 with last 50 gives 80; with last 80 the search stays at 101 and the next alarm
	 * becomes -1. Any level of 101 or more is never chosen.
	 */
	private void findNextAlarm() {
		// Get all the alarms from the database
		Alarm[] alarms = DBHelper.getInstance(AlarmService.this).getAlarms();
		int lastAlarm = getLastAlarm();	
		if(alarms.length > 0) {
			// Set the maximum alarm to 101%
			int alarm = 101;
			// Finds the lowest alarm level above the last fired one
			for(Alarm a: alarms) {
				if(lastAlarm < a.getLevel())
					alarm = Math.min(alarm, a.getLevel());
			}
			if(alarm == 101)
				setNextAlarm(-1);
			else
				setNextAlarm(alarm);
			// Otherwise, we should set the alarms to disabled
		} else {
			setNextAlarm(-1);
		}
	}

    /**
     * Fires the alarm at the given level, either as an alarm activity or as a notification.
     */ 
    @SuppressLint("NewApi")
	private void fireAlarmAtLevel(int nextAlarm, int percent, String update, String batlow, Measurement m) {
		// Set the last alarm
    	setLastAlarm(nextAlarm);
    	
    	// Calculate the next alarm
    	findNextAlarm();
    	
    	// Create an intent that launches the alarm
    	Alarm a = DBHelper.getInstance(AlarmService.this).getAlarm(nextAlarm);
    	
    	// The last and next alarms are already updated at this point, so the alarm sequence moves
    	// on even when no alarm row exists for this level and nothing is shown.
    	if(a != null) {
    		// When notify is false, a full-screen alarm activity is shown; otherwise a status-bar
    		// notification is posted.
    		if(!a.getNotify()) {
	    		Intent intent = new Intent(this, AlarmActivity.class);
	    		intent.putExtra(AlarmActivity.EXTRA_RINGTONE, a.getRingtone());
	    		intent.putExtra(AlarmActivity.EXTRA_LEVEL, percent);
	    		intent.putExtra(AlarmActivity.EXTRA_VOLUME, a.getVolume());
	    		intent.putExtra(AlarmActivity.EXTRA_UPDATE, update);
	    		intent.putExtra(AlarmActivity.EXTRA_BATLOW, batlow);
	    		intent.putExtra("com.alterix.monitor.AlarmActivity.EXTRA_MEASTIME", m.getTime());
	    		intent.putExtra("com.alterix.monitor.AlarmActivity.EXTRA_MEASVOL", m.getVolume());
	    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
	    						Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	    		
	    		// Request code 0 with FLAG_UPDATE_CURRENT means a later alarm replaces the extras
	    		// of one still pending, rather than queuing a second.
	    		PendingIntent pintent = PendingIntent.getActivity
	    				(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	            AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
	            
	            // From API 19, set() may be deferred or batched, so setExact keeps the 1 ms delay
	            // immediate. RTC_WAKEUP wakes the device to deliver it.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	            	am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1, pintent);
	            else
	            	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1, pintent);
    		} else {
    			sendAlarmNotification(percent);
    		}
    	}
    }
	
	private int getLastAlarm() {
		return mSettings.getInt(LAST_ALARM_KEY, -1);
	}
	
	private int getNextAlarm() {
		return mSettings.getInt(NEXT_ALARM_KEY, -1);
	}

	private void handleAlarmChange() {
		findNextAlarm();
	}

	private void handleBagDisconnect() {
		Device d = DBHelper.getInstance(this).getPairedDevice();
		
		if(d != null) {
			// We got a disconnect
			sendBagDisconnectNotification();
		}
		
		handleReset();
	}

	/**
	 * Decides by the age of the last measurement. Ages between 120000 and 180000 ms trigger a
	 * reconnect, ages over 180000 ms a timeout, and anything else only reschedules the check.
	 * Example: 150000 reconnects and 200000 times out, while exactly 120000 or 180000 just
	 * reschedules.
	 */
	private void handleCheckTimeout() {
		
		Measurement m = DBHelper.getInstance(this).getLastMeasurement();
		
		if(m == null) {
			// Without any measurement, the connection is treated as timed out
			EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("A null measurement was passed from a sensor update. Timing out the connection.");
			handleSensorTimeout();
		} else if(System.currentTimeMillis() - m.getTime() > SeresApplication.LE_MEAS_MISS_MILLIS && System.currentTimeMillis() - m.getTime() < 180000) {
			// If it has been two minutes since our last measurement, we should attempt to repair the connection.
			EHOILogger.getInstance(getApplicationContext()).addLineToLogFile(
					String.format("Application has not received an update from the sensor within at least two minutes. " +
							"The milliseconds missed were: %d. Attempting to repair the connection.", System.currentTimeMillis() - m.getTime()));
			handleSensorReconnect();
		} else if(System.currentTimeMillis() - m.getTime() > 180000) {
			// If it has been three minutes since our last measurement, we should notify the user.
			EHOILogger.getInstance(getApplicationContext()).addLineToLogFile(
					String.format("Application has not received an update from the sensor for more than three minutes. " +
							"The milliseconds missed were: %d. Notifying the user that the sensor has un-paired.", System.currentTimeMillis() - m.getTime()));
			handleSensorTimeout();
		} else {			
			setWakeUpCheck();
		}
		
		
	}

	/**
	 * m[1] is used as the previous reading and m[0] as the current one. Readings are fractions
	 * that are scaled by 100 to compare with alarm levels.
	 */
	private void handleNewMeasurement() {
		Measurement[] m = DBHelper.getInstance(this).getLastMeasurements(2);
    	
    	float lastlevel = -1;
    	if(m[1] != null) {
    		// A fall of more than 0.1 from the previous reading is treated as a bag disconnect,
    		// for example 0.55 to 0.40. This resets the alarms first, so the next alarm read below
    		// is already the lowest configured level.
    		if(m[1].getResult() - m[0].getResult() > SeresApplication.BAG_DISCONNECT_THRESHOLD) {
    			handleBagDisconnect();
    		}
    		lastlevel = m[1].getResult();
    	}
    	
    	// If our last measurement passed the next alarm level...
    	int nextAlarm = getNextAlarm();
    	if(nextAlarm != -1) {
			// Fires only when the level is crossed: the current reading is at or above it and the
			// previous one is below. With no previous reading, lastlevel is -1, so a first reading
			// at or above the level fires. Example: level 50, previous 0.48, current 0.52.
			if((m[0].getResult()*100 >= nextAlarm) && (lastlevel*100 < nextAlarm)) {    					
				// ...launch the next alarm
				fireAlarmAtLevel
					(nextAlarm, (int)(m[0].getResult()*100),
					getResources().getString(R.string.alarm_last_measurement,
							DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
							.format(m[0].getTime())
							), 
					(m[0].getBattery() < SeresApplication.BAT_LOW_THRESHOLD) ? 
						getResources().getString(R.string.alarm_battery_low) : "",
						m[0])
						;
			}
    	}
		
		setWakeUpCheck();
	}

	/**
	 * Re-arms from the lowest level. With no alarms configured, the stored next alarm is left as
	 * it was.
	 */
	private void handleReset() {
		setLastAlarm(-1);
    	setupInitialAlarms(); 	
	}

	private void handleSensorReconnect() {
		BluetoothManager bleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bleManager.getAdapter();
		boolean bEnabled = bluetoothAdapter.isEnabled();
		
		// Make sure bluetooth is enabled
		if(!bEnabled) {
			EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("Discovered that Bluetooth was disabled while attempting to reconnect the sensor. Attempting to re-enable...");
			bluetoothAdapter.enable();
		}
		
		Device d = DBHelper.getInstance(this).getPairedDevice();
		if(d == null) {
			// If there is no device paired, we need to let the user know.
			EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("There is no sensor paired with the device. Informing the user that we must have un-paired.");
			handleSensorTimeout();
		} else {
			BluetoothDevice bd = bluetoothAdapter.getRemoteDevice(d.getAddress());
			
			// Only LE devices are retried. The wake check is rescheduled so a later check can see
			// whether measurements resumed.
			if(bd.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
				// The paired device is an LE device, so try to reconnect over GATT
				EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("The sensor is still paired with the application. Attempting to reconnect...");
				bd.connectGatt(getApplicationContext(), false, new RecurringGattCallback(getApplicationContext()));
				setWakeUpCheck();
			} else {
				// The paired device is not an LE device, so we lost the connection and need to unpair.
				EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("Unable to reconnect with the user's paired sensor. Informing the user that we must have un-paired.");
				handleSensorTimeout();
			}
		}
	}

	/**
	 * Pairings are cleared and the user notified only while a device is paired, so repeated
	 * timeouts do not notify again. The reset always runs.
	 */
	private void handleSensorTimeout() {
		if(DBHelper.getInstance(this).getPairedDevice() != null) {
			
			// We lost our connection, so let's get rid of the connections
			DBHelper.getInstance(this).clearPairings();
			
			// Send the notification
			sendSensorTimeoutNotification();
		}
		
		handleReset();
	}

	@Override
    public void onCreate() {
        super.onCreate();
        mSettings = getSharedPreferences(ALARM_PREFS, 0);
        
		// Set the service to the foreground to keep it active
		Notification.Builder notifBuilder = new Notification.Builder(getApplicationContext());
		notifBuilder.setTicker("Bluetooth Activity Ongoing");
		notifBuilder.setSmallIcon(R.drawable.ic_launcher);
		int NOTIFI_ID = 10020;
		// A foreground service needs a notification. Id 10020 is kept apart from the ids 32 to 34
		// used by sendNotification.
		startForeground(NOTIFI_ID, notifBuilder.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager.WakeLock lock=null;
		
		try {
			lock=getWakeLock(getApplicationContext());
			
			// Takes a count only when the lock is not held, so it does not stack on the count
			// taken in onStartCommand.
			if (!lock.isHeld()) {
				lock.acquire();
			}
			
			// Under START_STICKY, a restarted service can receive a null intent.
			if (intent != null) {
				final String action = intent.getAction();
		
				if (action.equals(ACTION_ALARM_CHANGE)) {
					handleAlarmChange();
				} else if (action.equals(ACTION_NEW_MEASURE)) {
					handleNewMeasurement();
				} else if (action.equals(ACTION_RESET)) {
					handleReset();
				} else if(action.equals(ACTION_CHECK_TIMEOUT)) {
					handleCheckTimeout();
				}
				
				// Called after the handler so the receiver's wake lock covers the work. It is
				// called only for non-null intents.
				AlarmReceiver.completeWakefulIntent(intent);
			}
		} finally {
			PowerManager.WakeLock lock1 = getWakeLock(getApplicationContext());

			// Releases one count. Because the lock is reference counted, it stays held while other
			// counts remain.
			if (lock1.isHeld()) {
				lock1.release();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		PowerManager.WakeLock lock=getWakeLock(getApplicationContext());
		
		// Redelivered intents take an extra count even if the lock is already held.
		if (!lock.isHeld() || (flags&START_FLAG_REDELIVERY)!=0) {
			lock.acquire();
		}
		
		EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("Application is starting the sensor alarm service...");
		super.onStartCommand(intent,flags,startId);
		
		// The result from super is discarded. The service is always sticky, so the system
		// recreates it after it is killed.
		return(START_STICKY);
	}
	
	@Override
	public void onLowMemory() {
		EHOILogger.getInstance(getApplicationContext()).addLineToLogFile("A low memory alert was sent to the application alarm service.");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void sendAlarmNotification(int nextAlarm) {
		sendNotification(R.drawable.ic_stat_alarm, 
						 getResources().getString(R.string.app_name), 
						 getResources().getString
						 	(R.string.alarm_notify_content,
						 	nextAlarm),
						 SeresApplication.ALARM_NOTIFICATION_ID);
	}

	private void sendBagDisconnectNotification() {
		sendNotification(R.drawable.ic_stat_disconnect, 
						 getResources().getString(R.string.app_name),
						 getResources().getString(R.string.disconnect_notify_content),
						 SeresApplication.DISCONNECT_NOTIFICATION_ID);	
	}

	/**
	 * The notification code is also the notify id, so each kind (32 alarm, 33 disconnect, 34
	 * timeout) replaces its own earlier notification.
	 */
	private void sendNotification(int icon_res, String content_title, String content_text, int notification_code) {
		Intent resultIntent = new Intent(this, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		
		// Adds back navigation to the back stack for the Intent
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Build the notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon
				(icon_res).setContentTitle(content_title).setContentText(content_text)
				.setContentIntent(resultPendingIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 100, 100);
		
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Post the notification under the given id
		mNotificationManager.notify(notification_code, mBuilder.build());
	}

	private void sendSensorTimeoutNotification() {
		sendNotification(R.drawable.ic_stat_timeout, 
						 getResources().getString(R.string.app_name),
						 getResources().getString(R.string.timeout_notify_content), 
						 SeresApplication.TIMEOUT_NOTIFICATION_ID);	
	}
	
	private void setLastAlarm(int lastAlarm) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(LAST_ALARM_KEY, lastAlarm);
		editor.apply();
	}
	
	private void setNextAlarm(int nextAlarm) {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(NEXT_ALARM_KEY, nextAlarm);
		editor.apply();
	}

	/**
	 * Unlike findNextAlarm, this ignores the last fired alarm and has no 101 to -1 mapping. An
	 * empty alarm list leaves the stored value unchanged.
	 */
	private void setupInitialAlarms() {
		Alarm[] alarms = DBHelper.getInstance(AlarmService.this).getAlarms();
		if(alarms.length > 0) {
			int alarm = 101;
			for(Alarm a: alarms) {
				alarm = Math.min(alarm, a.getLevel());
			}
			setNextAlarm(alarm);
		}
	}

	@SuppressLint("NewApi")
	private void setWakeUpCheck() {
		// Get all our devices
		Device d = DBHelper.getInstance(this).getPairedDevice();
				
		// Only set an alarm if we have a paired device.
		if(d != null) {
			Intent pdIntent = new Intent(AlarmReceiver.ACTION_WAKE_CHECK);
			// FLAG_CANCEL_CURRENT with the same action and request code cancels any earlier wake
			// check, so only the latest one is pending.
			PendingIntent pIntent = PendingIntent.getBroadcast
					(getApplicationContext(), 0, pdIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// The interval is in milliseconds: 1,200,000 normally and 304,000 in demo mode. LE
			// devices use 120,000 either way, matching the two-minute reconnect threshold in
			// handleCheckTimeout.
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			
			// Set the timeout to 20 minutes (or 304 seconds in demo mode)
			long interval = SeresApplication.DEF_MEASURE_MISS_MILLIS;
			
			// For demo mode, use 304 second intervals
			if(SeresApplication.inDemoMode(this)) {
				interval = SeresApplication.DEMO_MEASURE_MISS_MILLIS;
			}
			
			if(d.isLeDevice()) {
				// If we have an LE device, override the demo mode and set the interval to 2 minutes.
				interval = SeresApplication.LE_MEAS_MISS_MILLIS;
			}
			
			// Set up the alarm manager and send alarm out
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pIntent);
			else
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pIntent);
		}
	}
}
