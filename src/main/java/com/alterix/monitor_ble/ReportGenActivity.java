/*
 * Builds a set of report graph images and hands them to ReportService for emailing. onCreate shows
 * a progress dialog and, when external storage is mounted, starts at the stored last-report time.
 * loadTime feeds one window of data to a WebView graph page, whose callback returns a PNG that
 * pictureTimer saves and uses to choose the next window. Windows advance a day at a time until one
 * ends in the future; then one cumulative graph is drawn, and the collected file Uris go to the
 * service before the activity finishes. mGraphs and finalCumulativeGraphSent carry state across
 * these asynchronous rounds.
 */
package com.alterix.monitor_ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This activity is the engine for report generation.
 * <p/>
 * It is launched by ReportReceiver and shows a WebView which calls
 * its methods to generate a graph. Once the final graph has been generated the
 * activity will finish emailing the reports via ReportService.
 * 
 */
public final class ReportGenActivity extends Activity {
    /** TAG for logging */
    private static final String TAG = ReportGenActivity.class.getSimpleName();

    /**
     * Format.format accepts a Number, so millisecond longs such as a window start are formatted
     * straight into file names.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /** A list of saved graphs */
    private final ArrayList<Uri> mGraphs = new ArrayList<Uri>();

    /** Width of the images created */
    private static final int IMG_WIDTH  = 1080;
    /** Height of the images created */
    private static final int IMG_HEIGHT = 720;

    /** Handler for posted runnables */
    private final Handler mHandler = new Handler();

    /** The directory the graphs are saved to */
    private static final String SAVE_PATH =
            Environment.getExternalStorageDirectory().getPath()
                    + File.separator + "sereshealth" + File.separator;

    /** Object to interact with the database */
    private DataHelper           mHelper;
    /**
     * Loads graph.html and exposes a GraphInterface to its script under the name "Android"; a new
     * interface object is added for each window.
     */
    private WebView              mWebGraph;
    /**
     * Holds ReportService's LAST_REPORT, the start of the first daily window.
     */
    private SharedPreferences    mSettings;
    /**
     * Same preferences file that pictureTimer reopens to read the cumulative start time.
     */
    private SharedPreferences    mDetails;
    private ProgressDialog       mDialog;
    /**
     * Report frequency in days, used here only as the progress dialog's maximum.
     */
    private int                  mFrequency;
    /**
     * Set once the cumulative window has been requested; it switches file names to the cumulative-
     * prefix and makes the next picture end the run.
     */
    private boolean finalCumulativeGraphSent = false;

    /**
     * Launches the routine to generate the graphs.
     */
    private void generateGraphs() {
        final long lastReport = mSettings.getLong(ReportService.LAST_REPORT, 0);
        // The first window covers exactly one day from the last report; pictureTimer chains each
        // following window from the previous end.
        loadTime(lastReport, lastReport + AlarmManager.INTERVAL_DAY);
    }

    @SuppressLint("NewApi")
    private void loadTime(final long start, final long end) {
        // Both arrays cover the same start to end window and are captured by the UI runnable below
        // for the page interface.
        final double[][] data = mHelper.getMlDataMovAve(new Date(start), new Date(end), 360);
        final double[][] cumulativeData = mHelper.getCumulativeData(new Date(start), new Date(end));

        // Calendar in the default time zone set to the window start, passed alongside the raw
        // millisecond bounds.
        final Calendar startCalendar = new GregorianCalendar();
        startCalendar.setTimeZone(TimeZone.getDefault());
        startCalendar.setTimeInMillis(start);

        // We need to do the WebView loading on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebGraph.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                
                mWebGraph.addJavascriptInterface(new GraphInterface(
                        getApplicationContext(),
                        data,
                        cumulativeData,
                        getResources().getString(R.string.report_graph_x_label),
                        getResources().getString(R.string.report_graph_y_label),
                        IMG_WIDTH,
                        IMG_HEIGHT,
                        0,
                        start,
                        end,
                        13,
                        AlarmManager.INTERVAL_DAY,
                        startCalendar,
                        new GraphInterface.PageLoadListener() {
                            @Override
                            public void onPageLoaded(String picture) {

                                // Expects a data URL of the form data:image/png;base64,payload;
                                // base64 has no commas, so a well-formed value splits into exactly
                                // two parts.
                                String[] pictureParts = picture.split(",");

                                if (pictureParts.length == 2) {
                                    // Only a PNG data URL is decoded; any other value is dropped
                                    // without calling pictureTimer, so no further window is
                                    // loaded.
                                    if (pictureParts[0].equals("data:image/png;base64")) {
                                        byte[] pictureBytes = Base64.decode(
                                                pictureParts[1].getBytes(),
                                                Base64.DEFAULT);
                                        pictureTimer(start, end, pictureBytes);

                                    }
                                }

                            }

                            // Used when the page gives no data URL: after a one-second delay the
                            // WebView's drawn content is captured instead.
                            @Override
                            public void onPageLoadedNoDataURL() {
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Render the WebView contents into a Bitmap
                                        Picture picture = mWebGraph.capturePicture();
                                        // The bitmap is sized to the captured picture, not to
                                        // IMG_WIDTH by IMG_HEIGHT.
                                        Bitmap image = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(image);
                                        picture.draw(canvas);
                                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality value 100 has no effect.
                                        image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                        pictureTimer(start, end, outStream.toByteArray());
                                    }

                                }, 1000);
                            }
                        }
                        ),
                        "Android");
                
                // Page loading is asynchronous, so the callbacks above fire only after the caller,
                // possibly pictureTimer, has returned.
                mWebGraph.loadUrl("file:///android_asset/graph.html");
                
                mWebGraph.setBackgroundColor(Color.WHITE);
                                
                mWebGraph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_gen);

        mWebGraph = (WebView) findViewById(R.id.web_view);
        // The page can call back through the "Android" interface only with JavaScript enabled.
        mWebGraph.getSettings().setJavaScriptEnabled(true);
        mWebGraph.setInitialScale(100);
        
        mHelper = new DataHelper(ReportGenActivity.this);

        mSettings = getSharedPreferences(ReportService.REPORT_PREFS, 0);
        mDetails = getSharedPreferences(DetailsFragment.PREFS_NAME, 0);

        // default to a 7 day period unless a shared preference is found
        mFrequency = mDetails.getInt(DetailsFragment.PREFS_KEY_RFREQ, SeresApplication.DAY_PICKER_DEF);

        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress advances by one per saved picture, cumulative one included.
        mDialog.setMax(mFrequency);
        mDialog.setMessage(getResources().getString(R.string.report_serv_gen_rep));
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

        // The graphs are saved to external storage, so it must be mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted storage no graph is generated; both confirming and cancelling the
            // alert end the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.report_media_not_mounted);
            builder.setPositiveButton(R.string.report_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
        else {
            generateGraphs();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissed whenever the activity leaves the foreground, including after finish().
        mDialog.dismiss();
    }

    /**
     * Called when a graph png file has been received
     */
    private void pictureTimer(final long start, final long end, byte[] pictureBytes) {
        // Example: with LAST_REPORT 2.5 days ago, windows ending 1.5 and 0.5 days ago are in the
        // past and each chain the next day; the window ending 0.5 days ahead is not, so the
        // cumulative window up to that end is requested; its picture takes the last branch and
        // four files are emailed.
        if (finalCumulativeGraphSent)
            saveCurrentGraph("cumulative-" + dateFormat.format(start) + ".png", pictureBytes);
        else
            saveCurrentGraph(dateFormat.format(start) + ".png", pictureBytes);

        mDialog.incrementProgressBy(1);

        /* first iterate through days */
        if (end < System.currentTimeMillis())
            loadTime(end, end + AlarmManager.INTERVAL_DAY);
        
        /* then if necessary, complete the calculation with a last cumulative graph */
        /* saveCurrentGraph will save it as cumulative-<start date>.png */
        else if (!finalCumulativeGraphSent) {
            // Start of the cumulative window, stored by ReportService.setLastReportNow as the
            // midnight after the last report.
            long start_cumulative_mtime = getApplicationContext().getSharedPreferences(
                    DetailsFragment.PREFS_NAME, 0).getLong(DetailsFragment.PREFS_KEY_CUMULATIVE, -1);

            loadTime(start_cumulative_mtime, end);
            // Set after loadTime returns; because page loading is asynchronous, the flag is
            // already true when the cumulative picture arrives.
            finalCumulativeGraphSent = true;
        }
        /* if both are done, complete the process */
        else {
            startEmailIntent();
        }
    }

    /**
     * Saves the current file to the SAVE_PATH directory. Error handling should
     * be improved
     */
    private void saveCurrentGraph(String filename, byte[] pictureBytes) {
        // A graph for a start date already saved replaces the older file.
        File file = new File(SAVE_PATH, filename);

        // mkdirs creates SAVE_PATH and also an empty directory at the file's own path; the
        // following exists check deletes it, or an older graph, so the stream can create a plain
        // file.
        file.mkdirs();

        if (file.exists()) {
            file.delete();
        }

        // The Uri is recorded only after a successful write, so a failed graph is logged and left
        // out of the email.
        try (OutputStream fileStream = new FileOutputStream(file)) {
            fileStream.write(pictureBytes);
            fileStream.flush();
            fileStream.close();
            mGraphs.add(Uri.fromFile(file));
        }
        catch (Exception e) {
            EHOILogger.getInstance(getApplicationContext()).addLineToLogFile(
                    String.format("Error saving graph: %s", e.getMessage()));
        }
    }

    /**
     * Starts ReportService to send the emails
     */
    private void startEmailIntent() {
        // ReportService's SEND_REPORT handling attaches these Uris to an email chooser and then
        // resets LAST_REPORT and the wake-up alarm.
        Intent intent = new Intent(ReportService.ACTION_SEND_REPORT,
                null,
                this, ReportService.class);
        
        intent.putParcelableArrayListExtra(ReportService.EXTRA_FILES, mGraphs);

        startService(intent);
        
        finish();
    }
}
