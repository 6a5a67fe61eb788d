/*
 * Hosts the account screens inside one frame and switches between them according to the login
 * state ConnectionService reports. onResume registers a ConnectionReceiver on the application
 * context for the service's result broadcasts and the create-account terms action, then shows
 * ConnectedFragment when logged in or LoginFragment otherwise. onPause unregisters it, so results
 * are acted on only while the fragment is resumed. Login, account-creation, upload-failure and
 * logout results re-run that selection and show a toast, while forgot-password requests started
 * from onEmailEntered only report by toast. mMain, cast from the host activity in onCreate, must
 * be a MainActivity and is told after each fragment swap.
 */
package com.alterix.monitor_ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alterix.monitor_ble.webinterface.ConnectionService;

public final class ConnectionFragment extends DialogFragment implements ConnectionForgotDialog.ConnectionForgotListener {
	
	/**
	 * Set in onResume and cleared in onPause; null whenever no receiver is registered, which both
	 * methods check before unregistering.
	 */
	private BroadcastReceiver mReceiver = null;
	private boolean userAttemptingInitialLogin = false;
	
	protected void setUserAttemptingInitialLogin (boolean initialLogin) {
		this.userAttemptingInitialLogin = initialLogin;
	}
	
	private LoginFragment mLFragment;
	private ConnectedFragment mCFragment;
	
	/**
	 * Replaces whatever occupies frame_parent with a new fragment chosen from
	 * ConnectionService.isLoggedIn, without adding to the back stack, so repeated calls on each
	 * resume and most broadcasts never pile up entries. In the logged-out branch the LoginFragment
	 * gets a listener that pushes CreateAccountFragment onto the back stack, which lets its cancel
	 * button pop back to the login screen. mMain must already be set, which onCreate does before
	 * the first onResume.
	 */
	private void loadCorrectFragment () {
		if (ConnectionService.isLoggedIn(getActivity())) {
			mCFragment = new ConnectedFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.frame_parent, mCFragment);
			ft.commit();
		} else {
			mLFragment = new LoginFragment();
			mLFragment.setOnCreateAccountListener(new LoginFragment.OnCreateAccountListener() {
				@Override
				public void onCreateAccount() {
					mCAFragment = new CreateAccountFragment();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.frame_parent, mCAFragment);
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.frame_parent, mLFragment);
			ft.commit();
		}
		
		mMain.uiFix();
	}
	
	private CreateAccountFragment mCAFragment;
	private TermsFragment mTFragment;
	
	/**
	 * Opens the terms page in whatever app handles ACTION_VIEW for it; reached only through the
	 * ACTION_SHOW_TERMS broadcast from CreateAccountFragment.
	 */
	private void loadTermsFragment () {
		Intent termsIntent = new Intent(Intent.ACTION_VIEW);
		termsIntent.setData(Uri.parse("https://www.device-vendor.example/product/ostom-i-alert-sensor/"));
		startActivity(termsIntent);
	}
	
	private MainActivity mMain;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		mMain = (MainActivity) getActivity();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_status, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_connection_parent, container, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		// Settings and about open their activities and report the item handled; any other item
		// falls through to the default handling.
		if (item.getItemId() == R.id.menu_settings)
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		else if (item.getItemId() == R.id.menu_about)
			startActivity(new Intent(getActivity(), LegalActivity.class));
		else
			success = super.onOptionsItemSelected(item);
		
		return success;
	}
	
	@Override
	public void onEmailEntered(String email) {
		Intent intent = new Intent(ConnectionService.ACTION_FORGOTPW, null, getActivity(), ConnectionService.class);
		intent.putExtra(ConnectionService.EXTRA_EMAIL, email);
		getActivity().startService(intent);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mReceiver != null) {
			// Must use the same application context the receiver was registered on in onResume.
			getActivity().getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each action the receiver handles has to be listed here, or its broadcast is never
		// delivered to it.
		IntentFilter filter = new IntentFilter(ConnectionService.ACTION_LOGIN_SUCC);
		filter.addAction(ConnectionService.ACTION_LOGIN_FAIL);
		filter.addAction(ConnectionService.ACTION_UP_SUCC);
		filter.addAction(ConnectionService.ACTION_UP_FAIL);
		filter.addAction(ConnectionService.ACTION_CACC_SUCC);
		filter.addAction(ConnectionService.ACTION_CACC_FAIL);
		filter.addAction(ConnectionService.ACTION_FORGOT_SUCC);
		filter.addAction(ConnectionService.ACTION_FORGOT_FAIL);
		filter.addAction(ConnectionService.ACTION_LOGOUT_DONE);
		filter.addAction(CreateAccountFragment.ACTION_SHOW_TERMS);
		
		// Drops a leftover registration so two resumes without a pause do not leave two receivers
		// handling each broadcast.
		if (mReceiver != null) {
			getActivity().getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		mReceiver = new ConnectionReceiver();
		getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
		
		// Re-evaluates the login state on each resume, since broadcasts sent while paused were not
		// received.
		loadCorrectFragment();
	}
	
	private final class ConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			if (ConnectionService.ACTION_LOGIN_SUCC.equals(action)) {
				// The activity is told about the login before ConnectedFragment is swapped in.
				mMain.userHasLoggedIn();
				loadCorrectFragment();
				
				Toast.makeText(getActivity(), R.string.web_loginsucc, Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_LOGIN_FAIL.equals(action)) {
				loadCorrectFragment();
				// Failure toasts fill the string's format argument with the EXTRA_MSG text sent by
				// the service.
				Toast.makeText(getActivity(), getResources().getString(R.string.web_loginfail, extras.getString(ConnectionService.EXTRA_MSG)), Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_CACC_SUCC.equals(action)) {
				loadCorrectFragment();
				
				Toast.makeText(getActivity(), R.string.web_caccsucc, Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_CACC_FAIL.equals(action)) {
				loadCorrectFragment();
				
				Toast.makeText(getActivity(), getResources().getString(R.string.web_caccfail, extras.getString(ConnectionService.EXTRA_MSG)), Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_FORGOT_SUCC.equals(action)) {
				// Forgot-password results leave the shown fragment unchanged.
				Toast.makeText(getActivity(), R.string.web_fpwdsucc, Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_FORGOT_FAIL.equals(action)) {
				Toast.makeText(getActivity(), getResources().getString(R.string.web_fpwdfail, extras.getString(ConnectionService.EXTRA_MSG)), Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_UP_SUCC.equals(action)) {
				// Refreshes the existing ConnectedFragment instead of reloading, so it relies on
				// mCFragment having been set by a logged-in loadCorrectFragment.
				mCFragment.updateDates();
				Toast.makeText(getActivity(), R.string.web_upsucc, Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_UP_FAIL.equals(action)) {
				loadCorrectFragment();
				Toast.makeText(getActivity(), getResources().getString(R.string.web_upfail, extras.getString(ConnectionService.EXTRA_MSG)), Toast.LENGTH_SHORT).show();
			} else if (ConnectionService.ACTION_LOGOUT_DONE.equals(action)) {
				loadCorrectFragment();
				Toast.makeText(getActivity(), R.string.web_logoutdone, Toast.LENGTH_SHORT).show();
			} else if (CreateAccountFragment.ACTION_SHOW_TERMS.equals(action)) {
				loadTermsFragment();
			}
		}
	}
}
