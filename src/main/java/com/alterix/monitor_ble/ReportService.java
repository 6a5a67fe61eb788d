package com.alterix.monitor_ble;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The report service is an IntentService that checks whether a report is
 * due and handles sending the intents to email reports.
 * 
 */
public final class ReportService extends IntentService {
    /** TAG for logging */
    private static final String TAG                    = ReportService.class.getSimpleName();

    /** Intent action for use with {@link #startService(Intent)} */
    protected static final String ACTION_REPORT_CHECK  = "com.alterix.monitor.ReportService.action.REPORT_CHECK";
    /** Intent action for use with {@link #startService(Intent)} */
    protected static final String ACTION_SEND_REPORT   = "com.alterix.monitor.ReportService.action.SEND_REPORT";

    /** Intent Extra strings for use with {@link #startService(Intent)} */
    protected static final String EXTRA_FILES          = "com.alterix.monitor.ReportService.extra.FILES";

    /**
     * Default name for the {@link SharedPreferences} file used to store
     * preferences for this service
     */
    protected static final String REPORT_PREFS         = TAG;

    /**
     * Preference string for the last time a report was sent or the service
     * was initialised
     * 
     * @see #setLastReportNow()
     */
    protected static final String LAST_REPORT          = "lastReport";
    
    /**
     * One lock shared by all service instances. It is reference-counted, so every acquire needs a
     * matching release.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Synchronized so two callers cannot each create a lock.
     */
    synchronized private static PowerManager.WakeLock getWakeLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }
    
    /** Object to store preferences for this service */
    private SharedPreferences mSettings;
    /** Stores the details entered on the SettingsActivity */
    private SharedPreferences mDetails;

    /** Constructor */
    public ReportService() {
        super(ReportService.class.getSimpleName());

        // A killed process gets its pending intent delivered again; onStartCommand returns
        // START_REDELIVER_INTENT to match.
        setIntentRedelivery(true);
    }

    /**
     * Removes the report reminder notification
     */
    private void clearNotification() {
        NotificationManager nmgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nmgr.cancel(SeresApplication.REPORT_NOTIFICATION_ID);
    }
    
    /**
     * @return The message body for the send email
     */
    private String getBody() {
        return getResources().getString(R.string.report_serv_body,
                getPatientName(), getPatientNumber(),
                getDateOfBirth(),
                getOstomyType());
    }
    
    /**
     * @return The entered date of birth formatted with the default locale
     */
    private String getDateOfBirth() {
        int dob = mDetails.getInt(DetailsFragment.PREFS_KEY_DOB, -1);
        String dateOfBirth;
        
        if (dob != -1) {
            
            // Year, month and day are packed as decimal digits: 19800512 gives year 1980, month 5,
            // day 12. The month goes to GregorianCalendar unchanged, and that class counts months
            // from 0.
            int day   = dob%100;
            int month = (dob/100)%100;
            int year  = dob/10000;
            
            GregorianCalendar cal = new GregorianCalendar(year, month, day);
            dateOfBirth = DateFormat.getDateInstance().format(cal.getTime());
        }
        else
            dateOfBirth = getUnsetString();
        
        return dateOfBirth;
    }

    /**
     * @return A Notification text for the user to click
     */
    private String getNotificationText() {
        return getResources().getString(R.string.report_serv_not_text);
    }

    /**
     * @return A Notification title for the user to click
     */
    private String getNotificationTitle() {
        return getResources().getString(R.string.report_serv_not_title);
    }
    
    /**
     * @return The text from the {@link #mDetails} saved preferences
     */
    private String getOstomyType() {
        return mDetails.getString(DetailsFragment.PREFS_KEY_OSTOMY, getUnsetString());
    }
    
    /**
     * @return The text from the {@link #mDetails} saved preferences
     */
    private String getPatientName() {
        return mDetails.getString(DetailsFragment.PREFS_KEY_NAME, getUnsetString());
    }

    /**
     * @return The text from the {@link #mDetails} saved preferences
     */
    private String getPatientNumber() {
        return mDetails.getString(DetailsFragment.PREFS_KEY_PATNUM, getUnsetString());
    }
    
    /**
     * @return The email address(es) from the {@link #mDetails} saved
     *         preferences
     */
    private String[] getRecipients() {
        String[] recipients;

        Set<String> recipientsSet;
        
        // Empty or unset gives no recipients. Addresses are joined by "@@@"; the set drops
        // duplicates and does not keep order.
        if (mDetails.getString(DetailsFragment.PREFS_KEY_EMAIL, "").isEmpty())
            recipientsSet = new HashSet<String>();
        else {
            recipientsSet = new HashSet<String>(Arrays.asList(mDetails.getString(DetailsFragment.PREFS_KEY_EMAIL, "").split(DetailsFragment.PREFS_KEY_EMAIL_SEPARATOR, -1)));
        }
        
        if (recipientsSet != null) 
            recipients = recipientsSet.toArray(new String[recipientsSet.size()]);
        else
            recipients = null;

        return recipients;
    }
    
    /**
     * @return The message subject for the send email
     */
    private String getSubject() {
        return getResources().getString(R.string.report_serv_subject);
    }
    
    /**
     * @return text for the user to indicate they did not enter this value
     */
    private String getUnsetString() {
        return getResources().getString(R.string.report_unset_var);
    }
    
    /**
     * Called when the service is started from a {@link BroadcastReceiver}
     */
    private void handleCheck() {
        // The first run only records now as the last report and arms the alarm; no notification is
        // shown.
        if (initialised()) {
            if (reportDue())
                sendEmailNotification();
            else
                setWakeUpAlarm();
        }
        else {
            initialise();
        }
    }
    
    /**
     * Called after the activity ({@link ReportGenActivity})
     */
    private void handleSendReport(ArrayList<Parcelable> extra_files) {
        String body = getBody() + "\n\n" + getResources().getString(R.string.legal_notice);
        startEmailChooser(getRecipients(), getSubject(), body, extra_files);

        // Must come before setWakeUpAlarm, which measures the next due time from LAST_REPORT. The
        // time is counted from when the chooser is opened.
        setLastReportNow();
        clearNotification();
        setWakeUpAlarm();
    }
    
    /**
     * First started. Setup LAST_REPORT and AlarmManager
     */
    private void initialise() {
        setLastReportNow();
        setWakeUpAlarm();
    }

    /**
     * Indicates whether setup first time run has occurred
     * 
     * @return true if the service has been initialised
     */
    private boolean initialised() {
        // LAST_REPORT exists only after initialise or a sent report.
        return mSettings.contains(LAST_REPORT);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSettings = getSharedPreferences(REPORT_PREFS, MODE_PRIVATE);
        mDetails = getSharedPreferences(DetailsFragment.PREFS_NAME, MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                final String action = intent.getAction();

                if (action.equals(ACTION_REPORT_CHECK)) {
                    handleCheck();
                }
                else if (action.equals(ACTION_SEND_REPORT)) {
                    handleSendReport(intent
                            .<Parcelable> getParcelableArrayListExtra(ReportService.EXTRA_FILES));
                }
            }
        }
        finally {
            // Runs for every intent, including null or unknown actions, to balance the acquire in
            // onStartCommand.
            PowerManager.WakeLock lock = getWakeLock(this.getApplicationContext());

            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock lock = getWakeLock(this.getApplicationContext());

        // One count for each start, new or redelivered after a process kill, so each handled
        // intent has a lock to release and a second intent stays covered after the first's release.
        lock.acquire();

        super.onStartCommand(intent, flags, startId);

        return (START_REDELIVER_INTENT);
    }
    
    /**
     * @return true if a new report is due
     */
    private boolean reportDue() {
        boolean due = false;
        
        // A frequency of 0 (also the default here) turns reports off: never due, and
        // setWakeUpAlarm arms nothing.
        if (mDetails.getInt(DetailsFragment.PREFS_KEY_RFREQ, 0) != 0)
            due = (timeToNextReport() < 0);
        
        return due;
    }
    
    /**
     * Shows a notification reminding the user to send the report.
     */
    private void sendEmailNotification() {
        // FLAG_CANCEL_CURRENT replaces any earlier intent; a tap broadcasts REPORT_SERV_SEND to
        // ReportReceiver, which opens ReportGenActivity.
        PendingIntent pIntent =
                PendingIntent.getBroadcast(getApplicationContext(), 0, 
                        new Intent(ReportReceiver.ACTION_REPORT_SERV_SEND),
                        PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_report)
                .setContentTitle(getNotificationTitle())
                .setContentText(getNotificationText())
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(Color.GREEN, 100, 100);
        
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // A fixed ID, so a repeat replaces the shown reminder and clearNotification can remove it.
        notificationManager.notify(SeresApplication.REPORT_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Store the time when report is first created now
     */
    private void setLastReportNow() {
        SharedPreferences.Editor editor = mSettings.edit(); 
        editor.putLong(LAST_REPORT, System.currentTimeMillis());
        
        /* set the new startepoch for the first graph of a future cumulative report */
        Calendar mCal = new GregorianCalendar(); 
        mCal.set(Calendar.HOUR_OF_DAY, 0);
        mCal.set(Calendar.MINUTE, 0);
        mCal.set(Calendar.SECOND, 0);
        mCal.set(Calendar.MILLISECOND, 0);
        mCal.add(Calendar.DAY_OF_MONTH,1);
        mDetails.edit().putLong(DetailsFragment.PREFS_KEY_CUMULATIVE, mCal.getTimeInMillis()).apply();

        // apply updates the in-memory values at once, so later reads in this service already see
        // them.
        editor.apply();
    }

    /**
     * Sets an alarm to start this service when the next report is due.
     */
    @SuppressLint("NewApi")
    private void setWakeUpAlarm() {
        if (mDetails.getInt(DetailsFragment.PREFS_KEY_RFREQ, 0) != 0) {
            final Intent intent = new Intent(ReportReceiver.ACTION_REPORT_SERV_WAKE);
            final PendingIntent pIntent = PendingIntent.getBroadcast(this.getApplicationContext(),
                    0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            
            // From API 19 set() may be deferred, so setExact keeps the due time. A negative
            // timeToNextReport puts the trigger in the past, and it fires at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + timeToNextReport(), pIntent);
            else
                am.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + timeToNextReport(), pIntent);
        }
    }

    /**
     * Starts an activity to email the report with
     * 
     * @param recipients
     *            email addresses of recipients
     * @param subject
     *            subject text
     * @param body
     *            body text
     * @param extra_files
     *            {@link Uri}'s to the files that should be attached
     */
    private void startEmailChooser(String[] recipients,
            String subject,
            String body,
            ArrayList<Parcelable> extra_files) {

        // SEND_MULTIPLE is needed to attach a list of Uris via EXTRA_STREAM. NEW_TASK is required
        // when starting from a service.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extra_files);

        startActivity(emailIntent);
    }

    /**
     * Returns the time to the next report, due the configured number of days
     * after the {@link #LAST_REPORT} preference
     * 
     * @return time from now till the next report is due
     */
    private long timeToNextReport() {

        final long lastReport = mSettings.getLong(LAST_REPORT, 0);
        final long frequency = mDetails.getInt(DetailsFragment.PREFS_KEY_RFREQ, SeresApplication.DAY_PICKER_DEF);
        
        // With frequency 7, due 604,800,000 ms after lastReport; a negative result means overdue.
        // A missing frequency defaults to 7 here but to 0 in reportDue.
        return (lastReport + frequency * AlarmManager.INTERVAL_DAY) - System.currentTimeMillis();
    }
}
