/*
 * Shows the app's status screen by sorting the current situation into one of five states and then
 * setting text views, an action button, a gauge and the paired-device button to match. The states
 * are checked in a fixed order: the Bluetooth adapter, whether it is enabled, the paired device in
 * the database, and the last measurement. updateView runs once when the view is built and again
 * each time a receiver on the application context gets a device change, measurement change or
 * Bluetooth state broadcast. That receiver is registered in onActivityCreated and unregistered in
 * onDestroyView. Taps on the two image buttons and the options menu open other screens or a device
 * dialog.
 */
package com.alterix.monitor_ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;

/**
 * The fragment itself listens to the low-battery and paired-device image buttons, while the option
 * button gets its own listener for each state in updateView.
 */
public final class StatusFragment extends Fragment implements View.OnClickListener {
	
	private static final String PURCHASE_URL = "https://shop.example/product/sensor/";
	
	/**
	 * The order of the constants plays no part; setCurrentStatus decides precedence through its
	 * chain of checks.
	 */
	private enum ApplicationStatus {NO_ADAPTER, BLUETOOTH_OFF,
									NO_DEVICE, NO_MEASUREMENTS, DEVICE_PAIRED};
	/**
	 * Request code sent with the enable-Bluetooth prompt; the screen refreshes from the adapter
	 * state broadcast that mReceiver listens for.
	 */
	private static final int REQUEST_BT_ENABLE = 1;
	/**
	 * Written by setCurrentStatus at the start of each updateView and read only by that call's
	 * switch.
	 */
	private ApplicationStatus mStatus;
	private TextView mTVStatus1;
	private TextView mTVStatus2;
	private TextView mTVStatus3;
	private TextView mTVDetails;
	private TextView mTVLastMeasurement;
	private TextView mTVBatteryLow;
	private Button mOptButton;
	private Gauge mGauge;
	private ImageButton lowBattButton;
	private ImageButton pairedDeviceButton;
	private TextView currentDeviceTextView;
	
	@Override
	public void onClick(View v) {
		// Both image buttons share this listener, so the clicked view decides the action.
		if (v.equals(lowBattButton)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.setData(Uri.parse(PURCHASE_URL));  
			startActivity(intent);
		}
		else if (v.equals(pairedDeviceButton)) {
			DeviceFragment deviceFragment = new DeviceFragment();
			// Shown as a dialog through the activity's fragment manager under the tag
			// "device_fragment".
			deviceFragment.show(getActivity().getSupportFragmentManager(), "device_fragment");
		}
	}
	
	/**
	 * Reports low battery only when the three latest measurements all exist and every one is at or
	 * below its threshold, so one reading above the threshold turns the warning off.
	 */
	private boolean isBatteryLow() {
		Measurement[] measurements = DBHelper.getInstance(this.getActivity()).getLastMeasurements(3);
		// With no history or fewer than three readings, the warning stays off.
		if (measurements == null || measurements.length < 3) return false;
		for (Measurement measure : measurements) {
			if (measure == null) return false;
			// LE measurements and other measurements are compared against separate thresholds.
			if (measure.isLeMeasurement()) {
				if (measure.getBattery() > SeresApplication.BAT_LOW_THRESHOLD_BLE) return false;
			} else {
				if (measure.getBattery() > SeresApplication.BAT_LOW_THRESHOLD) return false;
			}
		}
		return true;
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each of the three actions rebuilds the whole view, and any other action is ignored.
			if (action.equals(DBHelper.ACTION_DEVICE_CHANGE) ||
					action.equals(DBHelper.ACTION_MEASUR_CHANGE) ||
					action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				updateView();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		IntentFilter filter = new IntentFilter(DBHelper.ACTION_DEVICE_CHANGE);
		filter.addAction(DBHelper.ACTION_MEASUR_CHANGE);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on the application context, so onDestroyView must unregister with that same
		// context.
		this.getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu's settings and about items are handled in onOptionsItemSelected.
		inflater.inflate(R.menu.activity_status, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.activity_status, container, false);
		mTVStatus1 = (TextView) rootView.findViewById(R.id.status1);
		mTVStatus2 = (TextView) rootView.findViewById(R.id.status2);
		mTVStatus3 = (TextView) rootView.findViewById(R.id.status3);
		mTVDetails = (TextView) rootView.findViewById(R.id.status_details);
		mTVLastMeasurement = (TextView) rootView.findViewById(R.id.tv_last_measurment);
		mTVBatteryLow = (TextView) rootView.findViewById(R.id.tv_battery_low);
		mOptButton = (Button) rootView.findViewById(R.id.optButton);
		mGauge = (Gauge) rootView.findViewById(R.id.level_gauge);
		lowBattButton = (ImageButton) rootView.findViewById(R.id.img_btn_battery_low);
		lowBattButton.setOnClickListener(this);
		// Starts hidden, and the last step of updateView decides whether it shows.
		lowBattButton.setVisibility(View.INVISIBLE);
		TextView tv = (TextView) rootView.findViewById(R.id.status_link);
		// LinkMovementMethod makes the links in the HTML string resource clickable once
		// Html.fromHtml has turned the string into styled text.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(Html.fromHtml(getResources().getString(R.string.status_link)));
		
		pairedDeviceButton = (ImageButton) rootView.findViewById(R.id.paired_device_button);
		currentDeviceTextView = (TextView) rootView.findViewById(R.id.paired_device_textview);
		pairedDeviceButton.setOnClickListener(this);
		// This must come after every view lookup above, since updateView writes to all of those
		// fields.
		updateView();
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Pairs with the registration in onActivityCreated so that broadcasts stop reaching views
		// that no longer exist.
		this.getActivity().getApplicationContext().unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two items handled here and passes every other item to the
		// superclass.
		if (item.getItemId() == R.id.menu_settings) {
			Intent i = new Intent(this.getActivity(), SettingsActivity.class);
			startActivity(i);
		} else if (item.getItemId() == R.id.menu_about) {
			Intent i = new Intent(this.getActivity(), LegalActivity.class);
			startActivity(i);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void setCurrentStatus() {
		// The first failing check wins; for example, with Bluetooth on and a device paired but no
		// measurement saved yet, the result is NO_MEASUREMENTS.
		BluetoothManager mBluetoothManager = (BluetoothManager) getActivity().getSystemService (Context.BLUETOOTH_SERVICE);
		BluetoothAdapter btAdapter = mBluetoothManager.getAdapter();
		if (btAdapter == null) {
			mStatus = ApplicationStatus.NO_ADAPTER;
		} else if (!btAdapter.isEnabled()) {
			mStatus = ApplicationStatus.BLUETOOTH_OFF;
		} else if (DBHelper.getInstance(this.getActivity()).getPairedDevice() == null) {
			mStatus = ApplicationStatus.NO_DEVICE;
		} else if (DBHelper.getInstance(this.getActivity()).getLastMeasurement() == null) {
			mStatus = ApplicationStatus.NO_MEASUREMENTS;
		} else {
			mStatus = ApplicationStatus.DEVICE_PAIRED;
		}
	}
	
	private void updateView() {
		setCurrentStatus();
		DBHelper db = DBHelper.getInstance(this.getActivity().getApplication().getApplicationContext());
		Device currentPairedDevice = db.getPairedDevice();
		// The details hint depends on DetailsFragment.detailsSet, but the DEVICE_PAIRED case
		// clears it again further down.
		if(DetailsFragment.detailsSet(this.getActivity())){
			mTVDetails.setText("");
		} else
			mTVDetails.setText(R.string.status_no_detail);
		// Each case sets the status lines, the last-measurement and battery texts, the option
		// button, the gauge and both device views, so no text from the previous state is left
		// behind.
		switch (mStatus) {
		case BLUETOOTH_OFF:
			mTVStatus1.setText(R.string.status_bluetooth_off_1);
			mTVStatus2.setText(R.string.status_bluetooth_off_2);
			mTVStatus3.setText("");
			mTVLastMeasurement.setText("");
			mTVBatteryLow.setText("");
			mOptButton.setVisibility(View.VISIBLE);
			mOptButton.setText(R.string.status_bluetooth_off_button);
			// A new listener is attached on each refresh in this state; it asks the system to
			// enable Bluetooth.
			mOptButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_BT_ENABLE);
				}
			});
			mGauge.setVisibility(View.INVISIBLE);
			currentDeviceTextView.setText("");
			currentDeviceTextView.setVisibility(View.INVISIBLE);
			pairedDeviceButton.setVisibility(View.INVISIBLE);
			break;
		case NO_ADAPTER:
			mTVStatus1.setText(R.string.status_no_bluetooth_1);
			mTVStatus2.setText(R.string.status_no_bluetooth_2);
			mTVStatus3.setText("");
			mTVLastMeasurement.setText("");
			mTVBatteryLow.setText("");
			mOptButton.setVisibility(View.INVISIBLE);
			// The click listener is removed along with hiding the button, so a hidden button does
			// nothing.
			mOptButton.setOnClickListener(null);
			mGauge.setVisibility(View.INVISIBLE);
			currentDeviceTextView.setText("");
			currentDeviceTextView.setVisibility(View.INVISIBLE);
			pairedDeviceButton.setVisibility(View.INVISIBLE);
			break;
		case DEVICE_PAIRED:
			String date;
			
			// setCurrentStatus has just found a last measurement, and that is what leads to this
			// case.
			Measurement m = DBHelper.getInstance(this.getActivity()).getLastMeasurement();
			mTVStatus1.setText("");
			mTVStatus2.setText("");
			mTVStatus3.setText("");
			// Formats the date and time in the default locale's SHORT style.
			date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(m.getTime());
			mTVLastMeasurement.setText(getString(R.string.status_last_measurement, date));
			// This text uses the three-reading check in isBatteryLow, while the image button at
			// the end of the method uses the database's own check.
			if(isBatteryLow())
				mTVBatteryLow.setText(R.string.status_battery_low);
			else
				mTVBatteryLow.setText("");
			mOptButton.setVisibility(View.INVISIBLE);
			mOptButton.setOnClickListener(null);
			
			// Show values on the gauge
			mGauge.setVisibility(View.VISIBLE);
			// The result is scaled by 100 and truncated; for example, 0.734 becomes level 73.
			mGauge.setLevel((int)(100*m.getResult()));

			mTVDetails.setText("");
			
			if (currentPairedDevice != null) currentDeviceTextView.setText(currentPairedDevice.getName());
			else currentDeviceTextView.setText("");
			currentDeviceTextView.setVisibility(View.VISIBLE);
			pairedDeviceButton.setVisibility(View.VISIBLE);
			// From API level M onward, getDrawable takes a theme argument, here null; older levels
			// use the one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pairedDeviceButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_blue, null));
			} else {
				pairedDeviceButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_blue));
			}
			break;
		case NO_DEVICE:
			mTVStatus1.setText(R.string.status_no_pair_1);
			mTVStatus2.setText(R.string.status_no_pair_2);
			mTVStatus3.setText("");
			mTVLastMeasurement.setText("");
			mTVBatteryLow.setText("");

			mOptButton.setVisibility(View.INVISIBLE);
			mOptButton.setOnClickListener(null);
			mGauge.setVisibility(View.INVISIBLE);
			// The device label repeats the first status line, and a red background replaces the
			// blue one used when a device is paired.
			currentDeviceTextView.setText(R.string.status_no_pair_1);
			currentDeviceTextView.setVisibility(View.VISIBLE);
			pairedDeviceButton.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pairedDeviceButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_red, null));
			} else {
				pairedDeviceButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_red));
			}
			break;
		case NO_MEASUREMENTS:
			mTVStatus1.setText(R.string.status_no_measure_1);
			mTVStatus2.setText(R.string.status_no_measure_2);
			mTVStatus3.setText("");
			mTVLastMeasurement.setText("");
			mTVBatteryLow.setText("");


			mOptButton.setVisibility(View.INVISIBLE);
			mOptButton.setOnClickListener(null);
			if (currentPairedDevice != null) {
				currentDeviceTextView.setText(currentPairedDevice.getName());
			}
			else {
				currentDeviceTextView.setText("");
			}
			
			mGauge.setVisibility(View.INVISIBLE);
			currentDeviceTextView.setVisibility(View.VISIBLE);
			pairedDeviceButton.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pairedDeviceButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_blue, null));
			} else {
				pairedDeviceButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_blue));
			}
			break;
		// All five states have cases, so this branch is never reached.
		default:
			break;
		}
		// The low-battery button is decided apart from the state, so it can show in any state.
		boolean lowBatt = db.checkPairedDeviceForLowBattery();
		if (lowBatt) {
			lowBattButton.setVisibility(View.VISIBLE);
		} else {
			lowBattButton.setVisibility(View.INVISIBLE);
		}
	}
}
