/*
 * Checks the graph tab's window and data, the report schedule and notification, the send-now mail,
 * and DataHelper's moving average and cumulative sums. Each test starts with a paired sensor, and
 * AsyncTask work runs inline unless a test swaps in a list that holds it. Readings go straight
 * into the database with a flex of 330 and a volume set afterwards. Graph state is read back
 * through the GraphInterface the WebView registers as Android after loading graph.html. Report
 * tests seed the PatientDetails and ReportService preferences, send a broadcast, and let
 * runServices deliver it and run the services it starts.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class GraphReportTest extends AppTest {
    /**
     * 86,400,000 ms; the windows, report periods and reading times below are offsets of it.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private int device;

    @Before
    public void pairTheSensor() throws Exception {
        // The graph's background work runs as soon as it is asked for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stores the paired sensor and runs the services this starts; its id tags every reading
        // the tests write.
        device = pairSensor();
    }

    /**
     * Writes a reading with flex 330, then sets its volume by looking the reading up by its time,
     * so each call here uses a different timestamp.
     */
    private void reading(long time, float ml) {
        DBHelper db = DBHelper.getInstance(app);
        db.addMeasurement(330, 900, time, device, 0, 0, 64);
        db.updateMeasurementVolume(time, ml);
    }

    private GraphInterface graphPage(WebView web) {
        // Fails unless graph.html was the last page loaded, then returns the object the page reads
        // its window and data from.
        assertEquals("file:///android_asset/graph.html", shadowOf(web).getLastLoadedUrl());
        return (GraphInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    @Test
    public void theGraphTabShowsTheChosenWindowAndMovesWithThePickedDateAndTime() {
        Calendar hour = new GregorianCalendar();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        // start is the top of the current hour. Two readings sit one and two minutes into it, one
        // sits a day earlier plus a minute, and one sits three hours before that.
        long start = hour.getTimeInMillis();
        reading(start + 60000, 20);
        reading(start + 120000, 30);
        reading(start - DAY + 60000, 40);
        reading(start - DAY - 3 * 3600000 + 60000, 50);

        MainActivity main = startApp();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(SeresApplication.GRAPH_TAB_POS);
        idle();
        WebView web = main.findViewById(R.id.graph_view);
        GraphInterface page = graphPage(web);
        // The default window runs from start to start + 3,600,000, so only the 20 and 30 ml
        // readings fall inside, and data has two points, each a time and a volume.
        assertEquals(start, page.getXMin());
        assertEquals(start + 3600000, page.getXMax());
        double[][] data = new Gson().fromJson(page.getData(), double[][].class);
        assertEquals(2, data.length);
        assertEquals(20, data[0][1], 0.01);

        main.findViewById(R.id.et_date).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = new GregorianCalendar();
        // Picking yesterday's date keeps the hour, so the window moves back by exactly one day and
        // its first point is the 40 ml reading.
        yesterday.setTimeInMillis(start - DAY);
        ((DatePicker) dialog.findViewById(R.id.picker_date)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        page = graphPage(web);
        assertEquals(start - DAY, page.getXMin());
        assertEquals(40, new Gson().fromJson(page.getData(), double[][].class)[0][1], 0.01);

        main.findViewById(R.id.et_time).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = dialog.findViewById(R.id.picker_time);
        // Adding 21 modulo 24 sets the clock three hours earlier, for example 14 becomes 11, which
        // puts the window's start on the hour of the 50 ml reading.
        time.setCurrentHour((yesterday.get(Calendar.HOUR_OF_DAY) + 21) % 24);
        time.setCurrentMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        page = graphPage(web);
        assertEquals(50, new Gson().fromJson(page.getData(), double[][].class)[0][1], 0.01);

        ((Spinner) main.findViewById(R.id.timescale_spinner)).setSelection(3);
        // Spinner position 3 is the one-day scale, so the window spans DAY.
        idle();
        page = graphPage(web);
        assertEquals(DAY, page.getXMax() - page.getXMin());

        // A longer window's title names its ends and leaves its start where it was.
        long chosen = page.getXMin();
        ((Spinner) main.findViewById(R.id.timescale_spinner)).setSelection(5);
        // Position 5 spans three days from the chosen start.
        idle();
        page = graphPage(web);
        DateFormat df = DateFormat.getDateInstance();
        // getGraphTitle returns the title as a JSON string with its quotes, so the expected text
        // goes through toJson too.
        assertEquals(new Gson().toJson(df.format(new Date(chosen)) + " - " + df.format(new Date(chosen + 3 * DAY))),
                page.getGraphTitle());
        ((Spinner) main.findViewById(R.id.timescale_spinner)).setSelection(4);
        // Going back to the shorter position 4 must not move the start chosen above.
        idle();
        assertEquals(chosen, graphPage(web).getXMin());
    }

    @Test
    public void aGraphLoadFinishingAfterARotationDrawsOnlyOnTheNewScreen() {
        List<Runnable> background = new ArrayList<>();
        // Background work is queued instead of run, so the load started on the first activity can
        // finish after that activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(SeresApplication.GRAPH_TAB_POS);
        idle();
        controller.recreate();
        idle();
        // The queued loads complete only after recreate(), against a destroyed activity; graphPage
        // then checks that the new WebView was still given its page and interface.
        background.forEach(Runnable::run);
        idle();
        graphPage(controller.get().findViewById(R.id.graph_view));
    }

    /**
     * Addresses are stored joined by @@@. A lastReport of -1 leaves ReportService untouched, so no
     * report time is stored.
     */
    private void reportDetails(int frequency, long lastReport) {
        app.getSharedPreferences("PatientDetails", Context.MODE_PRIVATE).edit()
                .putString("name", "Pat Smith").putString("patientnumber", "12345")
                .putString("emailadresses_sep", "a@example.com@@@b@example.com")
                .putInt("reportfrequency", frequency).commit();
        if (lastReport != -1) {
            app.getSharedPreferences("ReportService", Context.MODE_PRIVATE).edit().putLong("lastReport", lastReport).commit();
        }
    }

    private Notification reportNotification() {
        // Returns null while no notification carries the report id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(SeresApplication.REPORT_NOTIFICATION_ID);
    }

    @Test
    public void anElapsedReportPeriodBringsTheReportNotification() throws Exception {
        // With a 7-day period and the last report 8 days ago, the period has passed.
        reportDetails(7, System.currentTimeMillis() - 8 * DAY);
        app.sendBroadcast(new Intent("com.alterix.monitor.ReportReceiver.action.REPORT_SERV_WAKE"));
        // runServices delivers the broadcast and runs every service the receiver starts, so the
        // notification is posted before the checks.
        runServices();

        Notification due = reportNotification();
        assertNotNull(due);
        // Tapping the notification sends the REPORT_SERV_SEND action.
        assertEquals("com.alterix.monitor.ReportReceiver.action.REPORT_SERV_SEND",
                shadowOf(due.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void aReportIsDueOnlyOnceItsPeriodHasPassed() throws Exception {
        // The first check only starts the period.
        reportDetails(7, -1);
        // With no stored lastReport, a boot check only records one and posts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runServices();
        assertNull(reportNotification());
        assertTrue(app.getSharedPreferences("ReportService", Context.MODE_PRIVATE).contains("lastReport"));

        // Six days into a seven-day period there is no notification, and the soonest alarm is the
        // next wake-up.
        reportDetails(7, System.currentTimeMillis() - 6 * DAY);
        app.sendBroadcast(new Intent("com.alterix.monitor.ReportReceiver.action.REPORT_SERV_WAKE"));
        runServices();
        assertNull(reportNotification());
        assertEquals("com.alterix.monitor.ReportReceiver.action.REPORT_SERV_WAKE", scheduled().get(0).getAction());

        // A frequency of 0 turns reports off, so even eight days since the last one posts nothing.
        reportDetails(0, System.currentTimeMillis() - 8 * DAY);
        app.sendBroadcast(new Intent("com.alterix.monitor.ReportReceiver.action.REPORT_SERV_WAKE"));
        runServices();
        assertNull(reportNotification());
    }

    private static String pngDataUrl() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4 by 4 PNG, base64 without line breaks, in the data URL form that finishedLoading
        // takes.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void sendNowMailsOneGraphADayAndTheCumulativeOne() throws Exception {
        // Marks external storage as mounted before the report runs; the attached files are checked
        // on disk below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The last report was two days and one hour ago, with a two-day frequency; the readings
        // fall one hour and one day after it.
        long lastReport = System.currentTimeMillis() - 2 * DAY - 3600000;
        reportDetails(2, lastReport);
        reading(lastReport + 3600000, 20);
        reading(lastReport + DAY, 60);

        MainActivity main = startApp();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(SeresApplication.GRAPH_TAB_POS);
        idle();
        main.findViewById(R.id.btn_send_now).performClick();
        idle();
        // Send now starts ReportGenActivity with this intent. Robolectric only records the start,
        // so the activity is built by hand from it.
        Intent generate = shadowOf(app).getNextStartedActivity();
        ReportGenActivity report = Robolectric.buildActivity(ReportGenActivity.class, generate).setup().get();
        WebView web = report.findViewById(R.id.web_view);

        // The page draws each graph and hands back its picture.
        ArrayList<GraphInterface> pages = new ArrayList<>();
        // Each pass reads the page now loaded and returns a picture for it, until the activity
        // finishes; the cap of 10 ends the loop if it never does.
        for (GraphInterface page; !report.isFinishing() && pages.size() < 10; ) {
            page = graphPage(web);
            pages.add(page);
            page.finishedLoading(pngDataUrl());
            idle();
        }
        // Three one-day windows from lastReport cover the two days and one hour since, and the
        // fourth graph is the cumulative one.
        assertEquals(4, pages.size());
        assertEquals(DAY, pages.get(0).getXMax() - pages.get(0).getXMin());
        assertEquals(lastReport, pages.get(0).getXMin());

        // Runs the services the report activity started, which leads to the mail activity being
        // started.
        runServices();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        String[] to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
        // Addresses are sorted first, since their order in the intent is not fixed.
        java.util.Arrays.sort(to);
        assertArrayEquals(new String[] { "a@example.com", "b@example.com" }, to);
        assertEquals("Ostomy output report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Pat Smith"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4, files.size());
        assertTrue(files.get(3).getLastPathSegment().startsWith("cumulative-"));
        for (Uri file : files) assertTrue(new File(file.getPath()).length() > 0);

        // The next report's cumulative graph starts tomorrow.
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Expects midnight of tomorrow in local time.
        assertEquals(tomorrow.getTimeInMillis(), app.getSharedPreferences("PatientDetails", Context.MODE_PRIVATE)
                .getLong("cumulativestarttime", -1));
    }

    @Test
    public void theMovingAverageKeepsTheEndsAndAveragesGroupsBetween() {
        long t = System.currentTimeMillis() - DAY;
        for (int i = 0; i < 12; i++) reading(t + i * 1000, i * 10);
        // Twelve readings one second apart hold 0 to 110 ml. The first and last are kept as they
        // are, and the others are averaged in groups.
        double[][] ave = new DataHelper(app).getMlDataMovAve(new Date(t), new Date(t + DAY), 3);
        assertEquals(4, ave.length);
        assertEquals(0, ave[0][1], 0.01);
        assertEquals(25, ave[1][1], 0.01);
        assertEquals(65, ave[2][1], 0.01);
        assertEquals(110, ave[3][1], 0.01);
        // Volume is ten times a reading's index and its time is t plus one second per index, so 25
        // ml paired with t + 2500 shows value and time averaged over the same readings.
        assertEquals(t + 2500, ave[1][0], 0.01);
    }

    @Test
    public void theCumulativeSumAddsEachBagBeforeAChange() {
        long t = System.currentTimeMillis() - DAY;
        float[] ml = { 10, 50, 5, 60 };
        for (int i = 0; i < ml.length; i++) reading(t + i * 1000, ml[i]);
        // A fall from 50 to 5 marks a bag change. The asserted totals 10, 50, 50, 105 follow if
        // each rise adds its difference and the fall adds nothing: 10, then +40, then +0, then
        // +55.
        double[][] sum = new DataHelper(app).getCumulativeData(new Date(t), new Date(t + DAY));
        assertEquals(10, sum[0][1], 0.01);
        assertEquals(50, sum[1][1], 0.01);
        assertEquals(50, sum[2][1], 0.01);
        assertEquals(105, sum[3][1], 0.01);
        // The total from t onwards equals the last cumulative point.
        assertEquals(105, new DataHelper(app).getTotalCumulativeAmount(new Date(t)), 0.01);
    }
}
