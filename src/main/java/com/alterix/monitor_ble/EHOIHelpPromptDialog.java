/*
 * Builds a support dialog from a custom layout whose three buttons call onOptionSelected with 0
 * for SMS, 1 for e-mail and -1 for cancel. The title resource id travels through the fragment
 * arguments set in newInstance, is read back in onCreate and is applied in onCreateDialog, so the
 * dialog must be created through newInstance. The SMS and e-mail paths each look up the app's
 * version name and format it with the Android release into the same body text. Each then starts an
 * external app and logs to EHOILogger if none can take the request, and every path ends by
 * dismissing the dialog.
 */
package com.alterix.monitor_ble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A prompt that allows a user to reach out to support, either
 * via e-mail or SMS text.
 */
public class EHOIHelpPromptDialog extends DialogFragment {
    private static final String SMS_CONTACT_URI = "sms:0015550100123";
    private static final String SUPPORT_EMAIL_ADDRESS = "support@vendor.example";

    /**
     * String resource id used as the dialog title; it stays zero until onCreate reads it from the
     * arguments.
     */
    private int mTitle;

    public static EHOIHelpPromptDialog newInstance(int title) {
        EHOIHelpPromptDialog f = new EHOIHelpPromptDialog();

        // Supply the title as an argument.
        Bundle args = new Bundle();
        // The title is kept in the arguments bundle rather than only in a field, so the value is
        // restored when the system re-creates the fragment.
        args.putInt("title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the instance to come from newInstance, since the bare constructor leaves
        // getArguments() null.
        mTitle = getArguments().getInt("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        // Inflate the layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_support_warning, null);
        b = b.setView(v);
        b = b.setTitle(mTitle);

        TextView warningTextView = (TextView) v.findViewById(R.id.tv_warning_body);
        // The support e-mail address fills the placeholder in ehoi_warning_body, so the shown text
        // matches the address the e-mail button uses.
        warningTextView.setText(getResources().getString(R.string.ehoi_warning_body, SUPPORT_EMAIL_ADDRESS));

        Button smsButton = (Button) v.findViewById(R.id.btn_send_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The codes 0, 1 and -1 must match the branches in onOptionSelected; any other
                // value also just dismisses.
                onOptionSelected(0);
            }
        });
        Button emailButton = (Button) v.findViewById(R.id.btn_send_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionSelected(1);
            }
        });
        Button cancelButton = (Button) v.findViewById(R.id.btn_warning_cancel);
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
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse(SMS_CONTACT_URI));

            // Retrieve the version name from within the PackageManager
            try {
                // Flag 0 asks only for basic package info; the versionName goes into the message
                // body so support can see which build sent it.
                PackageInfo appVersionInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                appVersionName = appVersionInfo.versionName;
            } catch(PackageManager.NameNotFoundException e) {
                // Something interesting happened!
                appVersionName = "<No Version Found>";
                // The failure is written to the log file, and the placeholder version text still
                // goes into the message.
                EHOILogger.getInstance(getContext()).addLineToLogFile(String.format("Error retrieving Android app package name when contacting support: %s.", e.getMessage()));
            }

            // Inflate the body string that we'll put into the message
            String smsBodyString = getResources().getString(R.string.ehoi_support_body, appVersionName, android.os.Build.VERSION.RELEASE);
            // sms_body is the extra that messaging apps read to prefill the text, while the sms:
            // URI carries the recipient.
            smsIntent.putExtra("sms_body", smsBodyString);
            try {
                startActivity(smsIntent);
            } catch (ActivityNotFoundException e) {
                // No messaging app on this device, as on many tablets
                EHOILogger.getInstance(getContext()).addLineToLogFile(String.format("No app could contact support: %s.", e.getMessage()));
            }
            // Dismissal happens whether or not an app was found, so a failed send leaves only the
            // log line behind.
            dismiss();
        } else if (buttonID == 1) {
            // ACTION_SENDTO with a mailto URI limits the handlers to e-mail apps, and the
            // recipient comes from the URI rather than from an extra.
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
            String emailBodyString = getResources().getString(R.string.ehoi_support_body, appVersionName, android.os.Build.VERSION.RELEASE);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ehoi_support_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBodyString);
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                // No e-mail app on this device
                EHOILogger.getInstance(getContext()).addLineToLogFile(String.format("No app could contact support: %s.", e.getMessage()));
            }
            dismiss();
        } else {
            dismiss();
        }
    }
}
