package com.alterix.monitor_ble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alterix.monitor_ble.webinterface.ConnectionService;

/**
 * This final class defines a Fragment which handles an account login and redirect to creating a new
 * account
 */
public final class LoginFragment extends Fragment {
    /**
     * An event handler interface designed to be implemented by the parent Activity as a listener.
     * The listener is notified when the user presses the create account button
     */
	public interface OnCreateAccountListener {
        /**
         * Callback to implement in the parent
         *
         * This is invoked when the user wishes to proceed with creating a new account,
         * rather than logging into an existing account
         */
        void onCreateAccount();
    }

	/**
	 * These views are assigned in onCreateView and stay null until it runs.
	 */
	private EditText mEmailET;
	private EditText mPasswordET;
	
	private Button mLoginButton;
	private Button mForgotButton;
	private Button mCreateAccButton;
	
	/**
	 * This stays null until setOnCreateAccountListener is called, and until then the create
	 * account button does nothing.
	 */
	private OnCreateAccountListener mCAccListener = null;
	
	/**
	 * Event handler for when an edit text box is clicked which opens up the Android keyboard
	 * programmatically
	 */
	private final View.OnClickListener mEditTextClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	// Flags of 0 make this an explicit keyboard request rather than an implicit one.
	    	final InputMethodManager imm = (InputMethodManager)LoginFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(v, 0);
	    }
	};
	
	/**
     * Disables controls on the Fragment for when a process is being performed in the background
     * which must disable the ability to interact with the fragment
     */
    private void disableControls() {
        // Disabling the buttons and fields stops a second login request, or edits to the input,
        // while the service is working.
        mLoginButton.setEnabled(false);
        mCreateAccButton.setEnabled(false);
        mForgotButton.setEnabled(false);
        mEmailET.setEnabled(false);
        mPasswordET.setEnabled(false);
    }

    /**
     * Creates a static option menu for the Activity to be displayed in the settings
     *
     * @param menu The Android menu object to which the static menu items should be added
     * @param inflater The Android MenuInflater to include the menu static from a resource XML
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// A Fragment only receives this call after setHasOptionsMenu(true).
    	super.onCreateOptionsMenu(menu, inflater);
    	inflater.inflate(R.menu.activity_status, menu);
	}

    /**
     * Called when the fragment is about to be shown. It sets up the screen elements and returns the
     * fragment's view.
     *
     * @param inflater The layout inflater to instantiate views from the XML layouts
     * @param container The container which the fragment's view should be placed in
     * @param savedInstanceState The resource bundle of the application which should be used to
     *                           repopulate the state of the fragment
     * @return The fragment's view
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.activity_connection, container, false);
    	    	
    	mEmailET = (EditText)v.findViewById(R.id.et_email);
    	mEmailET.setOnClickListener(this.mEditTextClickListener);
    	
    	mPasswordET = (EditText)v.findViewById(R.id.et_password);
    	mPasswordET.setOnClickListener(this.mEditTextClickListener);    	
    	
    	mForgotButton = (Button)v.findViewById(R.id.button_forgot);
    	mForgotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tag lets the fragment manager find this dialog again, for example after a
				// configuration change.
				ConnectionForgotDialog dialog = new ConnectionForgotDialog();
	    		dialog.show(LoginFragment.this.getActivity().getSupportFragmentManager(), "forgot_dialog");
			}
		});
    	    	    	    	    	    	
    	mCreateAccButton = (Button)v.findViewById(R.id.button_create);
    	mCreateAccButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(LoginFragment.this.mCAccListener != null)
					LoginFragment.this.mCAccListener.onCreateAccount();
			}
		});
    	
    	mLoginButton = (Button)v.findViewById(R.id.button_login);
    	mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ConnectionService.ACTION_LOGIN, null, LoginFragment.this.getActivity(), ConnectionService.class);
				// The text is read at click time, and empty fields are sent as empty strings, not
				// null.
				i.putExtra(ConnectionService.EXTRA_EMAIL, LoginFragment.this.mEmailET.getText().toString());
				i.putExtra(ConnectionService.EXTRA_PASSWORD, LoginFragment.this.mPasswordET.getText().toString());
				
				// startService returns at once, so the login result does not arrive inside this
				// method.
				LoginFragment.this.getActivity().startService(i);
						
				// This spinner appears only if the Activity requested
				// FEATURE_INDETERMINATE_PROGRESS before setting its content view.
				LoginFragment.this.getActivity().setProgressBarIndeterminateVisibility(true);
		        LoginFragment.this.disableControls();
			}
		});
    	
    	return v;
    }

    /**
     * Handles the selection of a static menu item in the options menu.
     *
     * @param item The item which has been selected
     * @return True if the event has been handled. False otherwise.
     */
    @Override
   public boolean onOptionsItemSelected(MenuItem item) {
    	// Determine which item was selected from the options menu
    	if(item.getItemId() == R.id.menu_settings) {
    		Intent i = new Intent(getActivity(), SettingsActivity.class);
    		startActivity(i);
    	} else if (item.getItemId() == R.id.menu_about) {
    		Intent i = new Intent(getActivity(), LegalActivity.class);
    		startActivity(i);
    	} else {
    		// Unhandled items go to the superclass so the Activity or other fragments can still
    		// handle them.
    		return super.onOptionsItemSelected(item);
    	}
	    return true;
    }
    
    /**
     * Sets the onCreateAccount listener which should be implemented by the parent and invoked when
     * the user wishes to create a new account instead of using an existing one
     *
     * @param listener The OnCreateAccountListener to implement which contains an onCreateAccount
     *                 callback
     */
    public void setOnCreateAccountListener(OnCreateAccountListener listener) {
    	// Passing null turns the create account button into a no-op.
    	this.mCAccListener = listener;
    }
}
