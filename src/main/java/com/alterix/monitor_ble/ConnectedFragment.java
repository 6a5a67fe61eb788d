/*
 * Shows the logged-in account and the last and next upload times that ConnectionService reports,
 * and starts ConnectionService with upload or logout intents when the buttons are pressed.
 * onCreateView inflates the layout and binds the views and button listeners; onActivityCreated
 * then fills them in, so both it and updateDates need onCreateView to have run first. Showing the
 * dates can itself request an upload when the last one is missing or stale.
 */
package com.alterix.monitor_ble;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alterix.monitor_ble.webinterface.ConnectionService;

import java.text.DateFormat;
import java.util.Date;

public final class ConnectedFragment extends Fragment {
	private TextView mLoggedInTV, mLastTV, mNextTV;
	private Button mUpdateBtn, mLogoutBtn, mCheckBtn;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The text views were bound in onCreateView, which runs before this callback.
		mLoggedInTV.setText(ConnectionService.getLoginEmail(getActivity()));
		updateDates();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // The settings and about items from this menu are handled in onOptionsItemSelected.
	    inflater.inflate(R.menu.activity_status, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_connected, container, false);
        
		mLoggedInTV = (TextView) v.findViewById(R.id.tv_logged);
        mLastTV = (TextView) v.findViewById(R.id.tv_last);
        mNextTV = (TextView) v.findViewById(R.id.tv_next);
        mUpdateBtn = (Button) v.findViewById(R.id.btn_update);
        mUpdateBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestUpdate();
			}
		});
        mLogoutBtn = (Button) v.findViewById(R.id.btn_logout);
        mLogoutBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress indicator is only turned on here; nothing in this class turns it
				// off again.
				getActivity().setProgressBarIndeterminateVisibility(true);
				
				Intent intent = new Intent(ConnectionService.ACTION_LOGOUT, null, 
						getActivity(), ConnectionService.class);
			    getActivity().startService(intent);
			}
		});
        
        mCheckBtn = (Button) v.findViewById(R.id.btn_details);
        mCheckBtn.setOnClickListener(new Button.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DetailsFragment df = new DetailsFragment();
				// Opens the details as a dialog under the tag "details_fragment".
				df.show(getActivity().getSupportFragmentManager(), "details_fragment");
			}
		});
        
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		} else if(item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(getActivity(), LegalActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		// Returning true marks the settings and about items as handled, so super only sees other
		// items.
		return true;
	}

	/*
	 * Requests update from the web 
	 */
	private void requestUpdate() {
		getActivity().setProgressBarIndeterminateVisibility(true);
		
		Intent intent = new Intent(ConnectionService.ACTION_UPLOAD, null, 
				getActivity(), ConnectionService.class);
	    getActivity().startService(intent);
	}
	
	/*
	 * Updates the last/next upload date/time text views 
	 */
	public void updateDates() {
		// Set the last upload time
        Date ldate = ConnectionService.getLastUploadTime(getActivity());
        // If the update is older than 24 hours, tell them so
        if (ldate == null || ldate.getTime() + 24*60*60*1000 < System.currentTimeMillis()) {
        	// A missing date also counts as stale. For example, a last upload at 08:00 yesterday
        	// checked at 09:00 today is 25 hours old, more than 86,400,000 ms, so an upload is
        	// requested and the no-update text is shown instead of a time.
        	requestUpdate();
        	mLastTV.setText(R.string.web_noupdate);
        } else {
        	mLastTV.setText(DateFormat.getDateTimeInstance().format(ldate));
        }
        
        // Set the next upload time
        Date ndate = ConnectionService.getNextUploadTime(getActivity());
        if(ndate == null) {
        	// Without a scheduled time, the same no-update text is used, but no upload is
        	// requested.
        	mNextTV.setText(R.string.web_noupdate);
        } else {
        	mNextTV.setText(DateFormat.getDateTimeInstance().format(ndate));
        }
	}
}
