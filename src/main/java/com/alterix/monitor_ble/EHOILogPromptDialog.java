package com.alterix.monitor_ble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A prompt that presents the user with the log, and options
 * to (a) Wipe out the log, (b) Send the log
 * via e-mail as plaintext, or (c) Return to the help menu
 */
public class EHOILogPromptDialog extends DialogFragment {
    private static final String SUPPORT_EMAIL_ADDRESS = "support@vendor.example";

    /**
     * Kept as a field so the background task can fill it in once the log has been read.
     */
    private TextView logTextView;
    private int mTitle;

    public static EHOILogPromptDialog newInstance(int title) {
        EHOILogPromptDialog f = new EHOILogPromptDialog();

        // Supply the title as an argument.
        Bundle args = new Bundle();
        args.putInt("title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getInt("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        // Inflate the layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_logging, null);
        b = b.setView(v);
        b = b.setTitle(mTitle);

        // Display the logtext
        logTextView = (TextView)v.findViewById(R.id.tv_logtext);
        String logText = "";
        // The log file is read off the UI thread; the task ignores the string passed here.
        new EHOIUpdateLogTask().execute(logText);
        // Setting the placeholder after execute still works: onPostExecute is posted to the UI
        // thread and cannot run before this method returns.
        logTextView.setText("Loading...");
        // Lets a long log scroll inside the TextView.
        logTextView.setMovementMethod(new ScrollingMovementMethod());

        // Attach action listeners to the buttons!
        Button resetButton = (Button)v.findViewById(R.id.button_resetlog);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Button codes: 0 resets the log, 1 e-mails it, any other value cancels.
                onOptionSelected(0);
            }
        });
        Button emailLogButton = (Button)v.findViewById(R.id.button_emaillog);
        emailLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(1);
            }
        });
        Button cancelButton = (Button)v.findViewById(R.id.button_cancellog);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(-1);
            }
        });

        return b.create();
    }

    private void onOptionSelected(int buttonID) {
        String appVersionName;
        if (buttonID == 0) {
            // Reset the log file
            EHOILogger.getInstance(getActivity().getApplicationContext()).resetLogFile();
            dismiss();
        } else if (buttonID == 1) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", SUPPORT_EMAIL_ADDRESS, null));

            // Retrieve the version name from within the PackageManager
            try {
                PackageInfo appVersionInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                appVersionName = appVersionInfo.versionName;
            } catch(PackageManager.NameNotFoundException e) {
                // Something interesting happened!
                appVersionName = "<No Version Found>";
                EHOILogger.getInstance(getContext()).addLineToLogFile(String.format("Error retrieving Android app package name when contacting support: %s.", e.getMessage()));
            }

            // Inflate the body string that we'll put into the message
            String emailBodyString = String.format("ostom-i version %s running on Android version %s posted the following application log:\n\n%s",
                    appVersionName,
                    android.os.Build.VERSION.RELEASE,
                    EHOILogger.getInstance(getActivity().getApplicationContext()).presentLogForDisplay());
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ehoi_support_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyString);
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No e-mail app on this device
                EHOILogger.getInstance(getContext()).addLineToLogFile(String.format("No app could send the log to support: %s.", e.getMessage()));
            }
            dismiss();
        } else { // cancel
            dismiss();
        }
    }

    /**
     * Loads the log text in the background and shows it in logTextView when done.
     */
    private class EHOIUpdateLogTask extends AsyncTask<String, Void, String> {
        // Taken when the task is made, as the dialog may be gone by the time the log is read.
        private final Context mContext = getActivity().getApplicationContext();

        protected String doInBackground(String... l) {
            System.out.println("doInBackground...");
            // presentLogForDisplay returns null when the file cannot be opened or read; the view
            // then keeps showing "Loading...".
            String retval = EHOILogger.getInstance(mContext).presentLogForDisplay();
            return retval;
        }

        protected void onPostExecute(final String result) {
            // This is called in the UI Thread!
            System.out.println("onPostExecute (finished!)");
            // A dialog closed or rotated away meanwhile has no activity left to show the log in.
            if (result != null && isAdded()) {
                // onPostExecute already runs on the UI thread, so this post only defers the update
                // by one message.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the GUI elements using runOnUiThread
                        logTextView.setText(result);
                    }
                });
            }
        }
    }
}
