package com.alterix.monitor_ble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Arrays;

/**
 * App-wide constants, plus helpers for BLE support, demo mode and the alarm volume.
 */
public final class SeresApplication extends Application {
    public static final int                     SPLASH_SCREEN_DURATION        = 2000;
    public static final int                     DEF_SENSOR_REFRESH_TIME       = 15;                                    // seconds
    public static final int                     DEMO_SENSOR_REFRESH_TIME      = 0;

    /**
     * Delay in milliseconds without measurement after which a missed measurement
     * alarm is sent
     */
    public static final long                    DEF_MEASURE_MISS_MILLIS       = 1200000L;
    /**
     * 304,000 ms = 5 min 4 s; the default is 1,200,000 ms = 20 min.
     */
    public static final long                    DEMO_MEASURE_MISS_MILLIS      = 304000L;

    /**
     * 120,000 ms.
     */
    public static final long                    LE_MEAS_MISS_MILLIS           = 2 * 60 * 1000;

    public static final byte[]                  BLUETOOTH_LE_DEF_HIBERNATION_TIME  = {60};
    public static final byte[]                  BLUETOOTH_LE_DEMO_HIBERNATION_TIME = {4};

    /** How often to repeat checking for missed measurements */
    private static final int                    MISS_REFRESH_MILLIS           = 1000 * 60;                             // 1 minute

    /**
     * Notification IDs must stay distinct; notify with a shared ID replaces the other
     * notification.
     */
    public static final int REPORT_NOTIFICATION_ID  = 31;                              // Unique ID
    public static final int ALARM_NOTIFICATION_ID   = 32;                              // Unique ID
    public static final int DISCONNECT_NOTIFICATION_ID   = 33;                         // Unique ID
    public static final int TIMEOUT_NOTIFICATION_ID   = 34;                            // Unique ID

    public static final int BLUETOOTH_TIMOUT_MILLIS = 4000;                            // In milliseconds
    public static final int BLUETOOTH_BOND_TIMOUT_MILLIS = 20000;                      // In milliseconds

    /**
     * Number of measurements before a measurement is missed which triggers
     * notification
     */
    private static final int                    MEASURE_MISS_THRESHOLD        = 5;


    /**
     * How much data does each bag hold in millilitres? Should be retrieved from
     * sensor somehow, but given data structure does not accommodate this at time
     * of writing.
     */
    public static final int ML_PER_BAG = 200;

    public final static int BAT_LOW_THRESHOLD     = 383;                               // Low battery threshold
    
    public static final int BAT_LOW_THRESHOLD_BLE = 862;
    public static final int BAT_HYS_THRESHOLD = 3;
    /**
     * BAT_DIVIDER = 20 / (11 + 20) ≈ 0.645.
     */
    private static final float BAT_DIVIDER_R1	  = 11f;    // 11k	

    /** A battery level must exceed this threshold to be worth noting. */
    private final static float                  MIN_BAT_VOLTAGE               = 1.19f;

    /**
     * Maximum alarm stream volume, set on application start-up.
     */
    public static int                           MAX_VOLUME                    = 100;
    /**
     * Day picker range 2–14 with default 7; 7 is also the fallback report frequency in the report
     * code.
     */
    public static final int                     MAX_LEVEL                     = 100;
    public static final int                     DAY_PICKER_MIN                = 2;                                     // in days
    public static final int                     DAY_PICKER_MAX                = 14;                                    // in days
    public static final int                     DAY_PICKER_DEF                = 7;                                     // in days

    /**
     * The tab positions below come from indexOf in this array, so reordering titles moves them. A
     * title not in the array, like the help title, gives -1. NUM_TABS is this array's length, 4.
     */
    public final static Integer[]               TAB_TITLES                    = { R.string.status_title,
                                                                              R.string.alarms_title,
                                                                              R.string.graph_title,
                                                                              R.string.connect_title };
    /**
     * Six classes against four titles; NUM_TABS counts titles, not this array.
     */
    public final static Class<?>[]              TAB_FRAGMENTS                 = { StatusFragment.class,
                                                                              AlarmFragment.class,
                                                                              DeviceFragment.class,
                                                                              GraphFragment.class,
                                                                              DetailsFragment.class,
                                                                              ConnectionFragment.class };

    /** Relative position of Status in {@link #TAB_TITLES} */
    public final static int                     STATUS_TAB_POS                = Arrays.asList(
                                                                                      TAB_TITLES)
                                                                                      .indexOf(R.string.status_title);
    /** Relative position of Alarm in {@link #TAB_TITLES} */
    public final static int                     ALARM_TAB_POS                 = Arrays.asList(
                                                                                      TAB_TITLES)
                                                                                      .indexOf(R.string.alarms_title);
    /** Relative position of Graph in {@link #TAB_TITLES} */
    public final static int                     GRAPH_TAB_POS                 = Arrays.asList(
                                                                                      TAB_TITLES)
                                                                                      .indexOf(R.string.graph_title);
    /** Relative position of Device in {@link #TAB_TITLES} */
    public final static int                     CONNECT_TAB_POS               = Arrays.asList(
                                                                                      TAB_TITLES)
                                                                                      .indexOf(R.string.connect_title);
    /**
     * Relative position of Help in {@link #TAB_TITLES}
     */
    public final static int                     HELP_TAB_POS                  = Arrays.asList(
                                                                                      TAB_TITLES)
                                                                                      .indexOf(R.string.ehoi_help_title);

    /**
     * Number of ViewPager tabs.
     * 
     * @see TAB_TITLES
     */
    public final static int                     NUM_TABS                      = TAB_TITLES.length;

    private static final float                  BATTERY_FVR                   = 2.048f;
    /**
     * With BATTERY_FVR, one of 1024 steps is 2.048 / 1024 = 0.002.
     */
    private static final int                    ADC_RESOLUTION                = 1024;

    public static final float                   BAG_DISCONNECT_THRESHOLD      = 0.10f;   // in Volts
    private static final float     BAT_DIVIDER_R2               = 20f;     // 20k
    /**
     * Float division; integers here would give 0.
     */
    private static final float     BAT_DIVIDER                      = BAT_DIVIDER_R2 / (BAT_DIVIDER_R1 + BAT_DIVIDER_R2);

    /**
     * Determines whether this device has Bluetooth 4.0 (Bluetooth Low-Energy)
     * hardware
     * 
     * @return true if contains BLE hardware, otherwise will return false when
     *         version of API < JELLY_BEAN_MR2
     */
    @SuppressLint("InlinedApi")
    public static boolean hasBluetoothLE(Context context) {
        boolean hasBluetoothLE = false;

        // FEATURE_BLUETOOTH_LE exists only from JELLY_BEAN_MR2, so older versions report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hasBluetoothLE = context.getPackageManager().hasSystemFeature(
                                                          PackageManager.FEATURE_BLUETOOTH_LE);
        }

        return hasBluetoothLE;
    }

    /** Whether the demo mode preference is switched on */
    public static boolean inDemoMode(Context context) {
        // False until the user turns on the setting stored under KEY_PREF_DEMO.
        boolean demoMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                                                                                      SettingsActivity.KEY_PREF_DEMO,
                                                                                      false);

        return demoMode;
    }

    /**
     * Reads the maximum alarm stream volume into {@link #MAX_VOLUME}.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This call is expensive so it should only be done once
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Application.onCreate runs before any activity, service or receiver is created, so
        // MAX_VOLUME is set before they read it; until then it holds 100.
        MAX_VOLUME = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }
}
