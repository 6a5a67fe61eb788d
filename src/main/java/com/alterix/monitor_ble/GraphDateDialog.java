/*
 * Date picker dialog for the graph start date. newInstance packs the current date into the
 * arguments, onCreate reads it back, and onCreateDialog builds an AlertDialog whose picker starts
 * on that day. Choosing select sends the picked year, month and day to a listener found in
 * onAttach: the graph tab fragment.
 */
package com.alterix.monitor_ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * GraphDateDialog
 * Displays a dialog where the user can pick a new start date for the graph.
 *
 */
public final class GraphDateDialog extends DialogFragment {
	private GraphDateDialogListener mListener;
	private long mCurrentDate;

	/**
	 * newInstance()
	 * Creates a new GraphDateDialog, with an Bundle extra containing the currently selected date,
	 * so that the selector can be set to that date by default.
	 * 
	 * Arguments:
	 * date -- currently selected date, in milliseconds format.
	 * 
	 * Returns: a GraphDateDialog instance
	 */
	public static GraphDateDialog newInstance(long date) {
		GraphDateDialog frag = new GraphDateDialog();
		Bundle args = new Bundle();
		args.putLong("date", date);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Looks the listener up by the tag a FragmentPagerAdapter gives its pages, container
			// id plus tab position, so the host activity need not implement the interface.
			mListener = (GraphDateDialogListener) getFragmentManager().findFragmentByTag("android:switcher:" +
					R.id.container + ":" + SeresApplication.GRAPH_TAB_POS);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GraphDateDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Falls back to the current time if the date key is absent.
		mCurrentDate = args.getLong("date", System.currentTimeMillis());
	}

	@SuppressLint("NewApi")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dateLayout = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_graph_date, null);

		final DatePicker dPicker = (DatePicker) dateLayout
				.findViewById(R.id.picker_date);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hides the calendar view and keeps only the picker fields; the call exists from API
			// 11, hence the version check and the lint suppression.
			dPicker.setCalendarViewShown(false);
		}

		GregorianCalendar currentTime = new GregorianCalendar();
		currentTime.setTimeInMillis(mCurrentDate);
		dPicker.updateDate(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), currentTime.get(Calendar.DAY_OF_MONTH));

		builder = builder.setView(dateLayout).setTitle(R.string.dialog_graph_date_title);
		builder = builder.setPositiveButton(R.string.dialog_graph_select,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Month is zero-based as DatePicker returns it, matching Calendar.MONTH
						// where the receiver sets it.
						mListener.onDatePicked(dPicker.getYear(), dPicker.getMonth(), dPicker.getDayOfMonth());
					}
				});
		builder = builder.setNegativeButton(R.string.dialog_graph_cancel,
				new DialogInterface.OnClickListener() {
					// Cancel does nothing beyond the dialog closing.
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		return builder.create();
	}

	public interface GraphDateDialogListener {
		public void onDatePicked(int year, int month, int day);
	}
}
