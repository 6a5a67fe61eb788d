/*
 * Shows a dialog asking for an email address and passes the typed text to a listener when the
 * positive button is pressed. onAttach finds the listener, and onCreateDialog builds the view and
 * button handlers. The Connect tab fragment must already be attached and implement
 * ConnectionForgotListener when the dialog attaches.
 */
package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class ConnectionForgotDialog extends DialogFragment {
	/*
	 * Interface for DialogFragment callbacks
	 */
	public interface ConnectionForgotListener {
		public void onEmailEntered(String s);
	}
	
	/**
	 * Set in onAttach and used only by the positive button.
	 */
	private ConnectionForgotListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is the Connect tab, found by the tag FragmentPagerAdapter gives its pages.
		mListener = (ConnectionForgotListener) getFragmentManager().findFragmentByTag("android:switcher:" +
				R.id.container + ":" + SeresApplication.CONNECT_TAB_POS);
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the window the view is placed
        // in.
        View v = inflater.inflate(R.layout.dialog_forgot_pass, null);
        final EditText emailET = (EditText) v.findViewById(R.id.et_email);
        builder = builder.setView(v).setTitle(R.string.web_forgot_title);
        builder = builder.setPositiveButton(R.string.web_forgot_pos, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	InputMethodManager imm = (InputMethodManager) getActivity()
                    			.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the email is passed on, so it does not
                        // stay open once the dialog closes.
                        imm.hideSoftInputFromWindow(emailET.getWindowToken(), 0);
                        // The text is passed exactly as typed, even if it is empty; no check is
                        // made here.
                        mListener.onEmailEntered(emailET.getText().toString());
                    }
                });
        builder = builder.setNegativeButton(R.string.web_forgot_neg, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	InputMethodManager imm = (InputMethodManager) getActivity()
                    			.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The cancel button only hides the keyboard; the listener is not called.
                        imm.hideSoftInputFromWindow(emailET.getWindowToken(), 0);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

}
