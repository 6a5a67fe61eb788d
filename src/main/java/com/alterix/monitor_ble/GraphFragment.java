/*
 * Shows a graph of stored measurement data for a time window in a WebView, with the date of the
 * next scheduled report. The window starts at mStartTime, initially the current hour, and spans
 * mTimescale. The date and time fields open picker dialogs whose callbacks change mStartTime, and
 * the spinner changes mTimescale; each then calls updateGraph. updateGraph runs a background task
 * that loads moving-average and cumulative data through DataHelper. Back on the main thread, it
 * hands them to a GraphInterface exposed to the page as "Android" before loading the graph page. A
 * send-now button broadcasts a request for an immediate report.
 */
package com.alterix.monitor_ble;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * GraphFragment Contains the data and elements required to fire the GraphView activity and track the
 * values that require timekeeping.
 * 
 */
public final class GraphFragment extends Fragment implements GraphDateDialog.GraphDateDialogListener, GraphTimeDialog.GraphTimeDialogListener {

	private WebView mGraphView;
	private Calendar mStartTime;
	private EditText mEtDate, mEtTime;
	private DataHelper mHelper;
	
	/**
	 * Length of the graph window in milliseconds; the window ends at mStartTime plus this.
	 */
	private long mTimescale;
	private Spinner mSpTimescale;
	private Button mSendNow;
	private TextView mNextReport;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Created before the first updateGraph, as the background task reads mHelper.
		mHelper = new DataHelper(getActivity());

		updateGraph();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.timescales, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpTimescale.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mStartTime = new GregorianCalendar();
		// Truncates to the start of the current hour, so the default window is the current hour
		// onward, one hour long.
		mStartTime.set(Calendar.MILLISECOND, 0);
		mStartTime.set(Calendar.SECOND, 0);
		mStartTime.set(Calendar.MINUTE, 0);
		mTimescale = AlarmManager.INTERVAL_HOUR;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_status, menu);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.activity_graph, container, false);

		mGraphView = (WebView) view.findViewById(R.id.graph_view);
		WebSettings webSettings = mGraphView.getSettings();
		// Needed for the page's script to call the Java object registered in onPostExecute.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);

		mEtDate = (EditText) view.findViewById(R.id.et_date);
		updateDateView();
		mEtDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current start so the dialog opens on it; the choice comes back
				// through onDatePicked.
				GraphDateDialog gDateDialog = GraphDateDialog.newInstance(mStartTime.getTimeInMillis());
				gDateDialog.show(getActivity().getSupportFragmentManager(), "graph-date-dialog");

			}
		});

		mEtTime = (EditText) view.findViewById(R.id.et_time);
		updateTimeView();
		mEtTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern for the time; the result returns through onTimePicked.
				GraphTimeDialog gTimeDialog = GraphTimeDialog.newInstance(mStartTime.getTimeInMillis());
				gTimeDialog.show(getActivity().getSupportFragmentManager(), "graph-time-dialog");

			}
		});
		
		mSpTimescale = (Spinner) view.findViewById(R.id.timescale_spinner);
		mSpTimescale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Maps spinner positions to window lengths: 1 h, 6 h (half a day halved), 12 h, 24
				// h, 48 h, 72 h; any other position keeps the previous value.
				switch(pos) {
				case 0:
					mTimescale = AlarmManager.INTERVAL_HOUR;
					break;
				case 1:
					mTimescale = AlarmManager.INTERVAL_HALF_DAY / 2;
					break;
				case 2:
					mTimescale = AlarmManager.INTERVAL_HALF_DAY;
					break;
				case 3:
					mTimescale = AlarmManager.INTERVAL_DAY;
					break;
				case 4:
					mTimescale = AlarmManager.INTERVAL_DAY * 2;
					break;
				case 5:
					mTimescale = AlarmManager.INTERVAL_DAY * 3;
					break;
				}
				updateGraph();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		mNextReport = (TextView) view.findViewById(R.id.tv_next_report);
		mSendNow = (Button) view.findViewById(R.id.btn_send_now);
		mSendNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The receiver of this action does the sending; nothing here waits for a result.
				Intent sendNowIntent = new Intent(ReportReceiver.ACTION_REPORT_SERV_SEND);
				getActivity().sendBroadcast(sendNowIntent);
			}
		});

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_settings) {
			Intent settingsIntent = new Intent(getActivity(),
					SettingsActivity.class);
			startActivity(settingsIntent);
		} else if (item.getItemId() == R.id.menu_about) {
			Intent legalInfo = new Intent(getActivity(), LegalActivity.class);
			startActivity(legalInfo);
		} else {
			// Unhandled items go to the superclass, which reports whether it consumed them.
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onDatePicked(int year, int month, int day) {

        // Only the date fields change, so the chosen hour and minute are kept.
        mStartTime.set(Calendar.YEAR, year);
        mStartTime.set(Calendar.MONTH, month);
        mStartTime.set(Calendar.DAY_OF_MONTH, day);
        updateDateView();
        updateGraph();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on every resume so a changed report setting shows after returning from the
		// settings screen.
		updateReportTime();
		updateGraph();
	}

	@Override
	public void onTimePicked(int hour, int minute) {

        // Seconds and milliseconds stay zero from onCreate, so the window starts exactly on the
        // chosen minute.
        mStartTime.set(Calendar.HOUR_OF_DAY, hour);
        mStartTime.set(Calendar.MINUTE, minute);
        updateTimeView();
        updateGraph();

	}
	
	/**
	 * Display the selected date for the graph.
	 */
	private void updateDateView() {
		mEtDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(
				mStartTime.getTime()));
	}

	/**
	 * Render the graph in the WebView.
	 */
	private void updateGraph() {
		
		// mGraphView is null until onCreateView has run; earlier calls are skipped, and
		// onActivityCreated and onResume redraw later.
		if (mGraphView != null) {
			new updateGraphTask().execute(0);
		}

	}
	
	/**
	 * Display the time of the next report, or a message that reports are not enabled.
	 */
	private void updateReportTime() {
		if(mNextReport != null) {
			SharedPreferences reportPrefs = getActivity().getSharedPreferences(ReportService.REPORT_PREFS, Context.MODE_PRIVATE);
			long lastReport = reportPrefs.getLong(ReportService.LAST_REPORT, -1);
			SharedPreferences patientPrefs = getActivity().getSharedPreferences(DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE);
			int reportFreq = patientPrefs.getInt(DetailsFragment.PREFS_KEY_RFREQ, 0);
			// -1 is the default for no report yet and a frequency of 0 means reports are off;
			// either one hides the send button.
			if (lastReport != -1 && reportFreq != 0) {
				mNextReport.setText(getResources().getString(
						R.string.graph_next_report,
						DateFormat.getDateInstance(DateFormat.SHORT).format(new Date((lastReport + (reportFreq * AlarmManager.INTERVAL_DAY))))));
				mSendNow.setVisibility(View.VISIBLE);
			} else {
				mNextReport.setText(R.string.graph_reports_not_enable);
				mSendNow.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Display the time for which data is currently shown.
	 */
	private void updateTimeView() {
		mEtTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
				mStartTime.getTime()));
	}

	/**
	 * Async task to load the data for the graph in the background.
	 * 
	 *
	 */
	private class updateGraphTask extends AsyncTask<Integer, Integer, Integer> {

		private double[][] data;
		private double[][] cumulativeData;
		// Taken when the task is made, as the fragment may be detached before the load runs.
		private final Context mContext = getActivity().getApplicationContext();

		@Override
		protected Integer doInBackground(Integer... irrel) {
			// Loads averaged data from mStartTime to the window end on the background thread.
			data = mHelper
					.getMlDataMovAve(mStartTime.getTime(), new Date(
							mStartTime.getTimeInMillis() + mTimescale),
							40);
			
			long currentCumulativeStartTime = mContext.getSharedPreferences(DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE).getLong(DetailsFragment.PREFS_KEY_CUMULATIVE, -1);
			
			// Without a stored cumulative start, totals count from midnight today in the default
			// time zone, up to the window end.
			if(currentCumulativeStartTime == -1) {
				Calendar c = new GregorianCalendar();
				c.setTimeZone(TimeZone.getDefault());
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				
				Date todayAtMidnight = new Date(c.getTimeInMillis());
				
				cumulativeData = mHelper
						.getCumulativeData(todayAtMidnight, new Date(
								mStartTime.getTimeInMillis() + mTimescale));
			} else {
				cumulativeData = mHelper
						.getCumulativeData(new Date(currentCumulativeStartTime), new Date(
								mStartTime.getTimeInMillis() + mTimescale));
			}

			

			return null;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Integer irrel) {
			// A fragment rotated or paged away meanwhile has no activity to draw the graph for.
			if (!isAdded()) return;
			// A new GraphInterface is registered under the same name on each update and the page
			// is then reloaded, so the page sees this run's data.
			mGraphView
					.addJavascriptInterface(
							new GraphInterface(
									getActivity(),
									data,
									cumulativeData,
									getResources().getString(
											R.string.graph_x_label),
									getResources().getString(
											R.string.graph_y_label), GraphInterface.HEIGHT_WIDTH_AUTO, GraphInterface.HEIGHT_WIDTH_AUTO, 0,
									mStartTime.getTimeInMillis(),
									mStartTime.getTimeInMillis() + mTimescale,
									4,
									mTimescale,
									mStartTime),
							"Android");
			mGraphView.loadUrl("file:///android_asset/graph.html");
			mGraphView.setBackgroundColor(Color.TRANSPARENT);
			// Software layer for the WebView; the call exists from API 11, which the NewApi
			// suppression covers.
			mGraphView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
