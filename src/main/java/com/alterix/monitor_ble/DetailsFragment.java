/*
 * Shows the patient details list as a dialog fragment and edits it: tapping a value row opens the
 * matching editor, and each editor's callback writes the new value to the "PatientDetails" shared
 * preferences. The callback then calls notifyDataSetChanged on the adapter so it rereads them.
 * Text fields and email additions come back through onDetailSave with a request code, report
 * frequency through onDaysPicked, ostomy type through onOstomyPicked, email removal through
 * onDeleteEmail and date of birth through onDateSet, while an inline listener writes the
 * cumulative start date. Email addresses are handled as a set in memory and stored as one
 * separator-joined string, using the file, key and separator constants declared here that the
 * adapter also reads.
 */
package com.alterix.monitor_ble;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The patient details fragment dialog. This class handles launching the details dialogs, updating
 * preferences based on those dialogs, etc.
 */
public final class DetailsFragment extends DialogFragment implements DetailsDialog.DetailsDialogListener,
		DetailsPickerDialog.DetailsPickerDialogListener, DetailsDeleteDialog.DetailsDeleteDialogListener,
		DatePickerDialog.OnDateSetListener, DetailsOstomyDialog.DetailsOstomyDialogListener
{
	private DetailsAdapter mAdapter;
	private View rootView;
	/**
	 * Request codes passed to DetailsDialog and returned in onDetailSave to choose which
	 * preference to write.
	 */
	private static final int REQUEST_NAME = 0;
	private static final int REQUEST_PATNUM = 1;
	private static final int REQUEST_EMAILADDR = 2;

	protected static final String PREFS_NAME = "PatientDetails";
	protected static final String PREFS_KEY_NAME = "name";
	protected static final String PREFS_KEY_PATNUM = "patientnumber";
	protected static final String PREFS_KEY_RFREQ = "reportfrequency";
	protected static final String PREFS_KEY_EMAIL = "emailadresses_sep";
	protected static final String PREFS_KEY_OSTOMY = "ostomytype";
	protected static final String PREFS_KEY_DOB = "dateofbirth";
	protected static final String PREFS_KEY_CUMULATIVE = "cumulativestarttime";
	/**
	 * Separator between addresses in the stored email string; an address containing it would split
	 * in two on the next read.
	 */
	protected static final String PREFS_KEY_EMAIL_SEPARATOR = "@@@";

	protected static boolean detailsSet(Context context)
	{
		// Check that name, patient number, report frequency and email addresses are set
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(DetailsFragment.PREFS_NAME,
				Context.MODE_PRIVATE);
		// An empty string counts as unset, as does a missing frequency. Ostomy type, date of birth
		// and cumulative start date are not required here.
		return !settings.getString(DetailsFragment.PREFS_KEY_NAME, "").equals("")
				&& !settings.getString(DetailsFragment.PREFS_KEY_PATNUM, "").equals("")
				&& settings.getInt(DetailsFragment.PREFS_KEY_RFREQ, -1) != -1
				&& !settings.getString(DetailsFragment.PREFS_KEY_EMAIL, "").isEmpty();
	}
	/**
	 * Joins the elements of an array, separated by a delimiter.
	 * @param array
	 * @param delim
	 * @return
	 */
	public  String join(String[] array, String delim) {
	    // Example: ["a","b"] with "@@@" gives "a@@@b", and an empty array gives "", which callers
	    // store as no addresses.
	    String ret = "";
	    boolean first = true;
	    for (String element : array) {
	        if (!first) {
	            ret += delim;
	        }
	            ret += element;
	        first = false;
	     }
	    return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// rootView is set in onCreateView, which runs before this method, so the list can be found
		// here.
		mAdapter = new DetailsAdapter(getActivity());
		ListView l = (ListView) rootView.findViewById(R.id.base_list_view);

		l.setAdapter(mAdapter);
		l.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				DialogFragment dialog = null;
				String currentVal = null;
				SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(
						DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE);
				// Positions follow DetailsAdapter's layout; only value rows and email rows arrive
				// here because the adapter disables headers.
				switch (position)
				{
					case DetailsAdapter.HEADER_POS_NAME + 1:
						currentVal = settings.getString(DetailsFragment.PREFS_KEY_NAME, null);
						dialog = DetailsDialog.newInstance(REQUEST_NAME, R.string.dialog_details_title_name,
								R.string.dialog_details_hint_name, currentVal);
						break;
					case DetailsAdapter.HEADER_POS_PATNUM + 1:
						currentVal = settings.getString(DetailsFragment.PREFS_KEY_PATNUM, null);
						dialog = DetailsDialog.newInstance(REQUEST_PATNUM, R.string.dialog_details_title_patnum,
								R.string.dialog_details_hint_patnum, currentVal);
						break;
					case DetailsAdapter.HEADER_POS_REPFREQ + 1:
						dialog = new DetailsPickerDialog();
						break;
					case DetailsAdapter.HEADER_POS_OSTOMY + 1:
						dialog = new DetailsOstomyDialog();
						break;
					case DetailsAdapter.HEADER_POS_CUMULATIVE + 1:
						long currentCumulativeStartTime = settings.getLong(DetailsFragment.PREFS_KEY_CUMULATIVE, -1); // invalid value
						int year;
						int month;
						int day;
						if (currentCumulativeStartTime == -1)
						{ // number unset, set to today
							Calendar c = new GregorianCalendar();
							year = c.get(Calendar.YEAR);
							month = c.get(Calendar.MONTH);
							day = c.get(Calendar.DAY_OF_MONTH);
						}
						else
						{
							Calendar c = new GregorianCalendar();
							c.setTime(new Date(currentCumulativeStartTime));
							day = c.get(Calendar.DAY_OF_MONTH);
							month = c.get(Calendar.MONTH);
							year = c.get(Calendar.YEAR);
						}
						
						// The picker opens at the stored start date or at today; choosing a date
						// writes it and refreshes the adapter from inside this listener.
						Dialog cumulativeDialog = new EHOIDetailsCumulativeDialog(getActivity(), 	// context
								new DatePickerDialog.OnDateSetListener()
								{
									@Override
									public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
									{
										SharedPreferences settings = getActivity().getApplicationContext()
												.getSharedPreferences(DetailsFragment.PREFS_NAME,
														Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = settings.edit();
										Calendar c = new GregorianCalendar();
										// The picked date is stored as local midnight in epoch
										// milliseconds, which the adapter formats back through the
										// same default time zone.
										c.set(year, monthOfYear, dayOfMonth);
										c.set(Calendar.HOUR_OF_DAY, 0);
										c.set(Calendar.MINUTE, 0);
										c.set(Calendar.SECOND, 0);
										c.set(Calendar.MILLISECOND, 0);
										
										long selectedDate = c.getTimeInMillis();
										editor.putLong(PREFS_KEY_CUMULATIVE, selectedDate);
										editor.apply();
										mAdapter.notifyDataSetChanged();
									}
								}
						, R.string.dialog_details_cumulative_title, year, month, day);
						
						cumulativeDialog.show();
						
						break;
					case DetailsAdapter.HEADER_POS_DOB + 1:
						int currentDOB = settings.getInt(DetailsFragment.PREFS_KEY_DOB, -1); // invalid value
						int dobyear;
						int dobmonth;
						int dobday;
						if (currentDOB == -1)
						{ // number unset, set to today
							Calendar c = new GregorianCalendar();
							dobyear = c.get(Calendar.YEAR);
							dobmonth = c.get(Calendar.MONTH);
							dobday = c.get(Calendar.DAY_OF_MONTH);
						}
						else
						{
							// Example: a stored 19850315 opens the picker at year 1985, zero-based
							// month 3 and day 15, the same unpacking the adapter uses.
							int dob = currentDOB;
							dobday = dob %100;
							dobmonth = (dob /100) %100;
							dobyear = dob /10000;
						}
						
						// This fragment is the listener, so the picked date arrives in onDateSet
						// below.
						Dialog DOBdialog = new DetailsDateDialog(getActivity(), 	// context
								DetailsFragment.this
								, R.string.dialog_details_dob_title, dobyear, dobmonth, dobday);
						
						DOBdialog.show();
						
						break;	
						
					default:
						// Email rows start at 13, so an offset below the address count is an
						// existing address and opens the delete dialog for it. The row after them
						// opens an empty entry dialog for a new address.
						if (position - (DetailsAdapter.HEADER_POS_EMAILAD + 1) < mAdapter.emailCount())
						{
							Object item = parent.getItemAtPosition(position);
							if (item instanceof String)
							{
								dialog = DetailsDeleteDialog.newInstance((String) item);
							}
						}
						else
						{
							dialog = DetailsDialog.newInstance(REQUEST_EMAILADDR, R.string.dialog_details_title_email,
									R.string.dialog_details_hint_email, null);
						}
						break;
				}
				if (dialog != null)
				{
					// Editors that are DialogFragments are shown under the tag "details_dialog";
					// the cumulative and date of birth branches show plain Dialogs themselves and
					// leave dialog null.
					dialog.show(getActivity().getSupportFragmentManager(), "details_dialog");
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_status, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.activity_details, container);
		getDialog().setTitle(R.string.details_title);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// For settings and about only
		boolean ret = true;
		if (item.getItemId() == R.id.menu_settings)
		{
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		}
		else if (item.getItemId() == R.id.menu_about)
		{
			startActivity(new Intent(getActivity(), LegalActivity.class));
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
		
	// implemented to handle date of birth dialog
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(
				DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Example: 15 April 1985 arrives with monthOfYear 3, so 1985*10000 + 3*100 + 15 =
		// 19850315, and the month stays zero-based.
		int dob = year*10000 + monthOfYear*100 + dayOfMonth;
		editor.putInt(DetailsFragment.PREFS_KEY_DOB, dob);
		editor.apply();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDaysPicked(int frequency)
	{
		// Set shared preference
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(
				DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DetailsFragment.PREFS_KEY_RFREQ, frequency);
		editor.apply();
		mAdapter.notifyDataSetChanged();

		// The broadcast goes out after apply, whose in-memory update is immediate, so a preference
		// read in response already sees the new frequency.
		Intent repIntent = new Intent(ReportReceiver.ACTION_REPORT_SERV_WAKE);
		// Set up report scheduler here so when user opens details if user has set all
		// details the initial allarm is set
		getActivity().sendBroadcast(repIntent);
	}

	@Override
	public void onDeleteEmail(String email)
	{
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Set<String> addresses;
		// The stored string is split into a set, the address is removed and the rest is rejoined.
		// Removing the last address stores "", which detailsSet treats as no addresses.
		if (settings.getString(DetailsFragment.PREFS_KEY_EMAIL, "").isEmpty())
			addresses = new HashSet<String>();
		else
		{
			addresses = new HashSet<String>(Arrays.asList(settings.getString(DetailsFragment.PREFS_KEY_EMAIL, "")
					.split(DetailsFragment.PREFS_KEY_EMAIL_SEPARATOR, -1)));
		}
		addresses.remove(email);
		// Set iteration order decides the joined order, so the stored order of the remaining
		// addresses can change.
		editor.putString(PREFS_KEY_EMAIL, join(addresses.toArray(new String[addresses.size()]), PREFS_KEY_EMAIL_SEPARATOR));
		editor.apply();
		mAdapter.notifyDataSetChanged();
	}

	// DetailsDialogListener
	@Override
	public void onDetailSave(int requestId, String value)
	{
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(
				DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Set<String> addresses;
		// Any other request code writes nothing, but the adapter is still refreshed below.
		switch (requestId)
		{
			case REQUEST_NAME:
				// Name and patient number are stored as entered, even when empty; an empty value
				// then shows the adapter's placeholder and makes detailsSet return false.
				editor.putString(DetailsFragment.PREFS_KEY_NAME, value);
				break;
			case REQUEST_PATNUM:
				// Right now don't care about the format of patient numbers
				editor.putString(DetailsFragment.PREFS_KEY_PATNUM, value);
				break;
			case REQUEST_EMAILADDR:
				if (settings.getString(DetailsFragment.PREFS_KEY_EMAIL, "").isEmpty())
					addresses = new HashSet<String>();
				else
				{
					// Repeated addresses within the stored string merge into one entry when read
					// into the set, and the rejoined order follows set iteration.
					addresses = new HashSet<String>(Arrays.asList(settings.getString(DetailsFragment.PREFS_KEY_EMAIL, "")
							.split(DetailsFragment.PREFS_KEY_EMAIL_SEPARATOR, -1)));
				}
				// Adding an address already present, or none, leaves the set, and so the stored
				// string's contents, unchanged.
				if (!value.isEmpty())
					addresses.add(value);
				
				editor.putString(DetailsFragment.PREFS_KEY_EMAIL, join(addresses.toArray(new String[addresses.size()]), DetailsFragment.PREFS_KEY_EMAIL_SEPARATOR));
				break;
		}
		
		editor.apply();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onOstomyPicked(String ostomy)
	{
		SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences(
				DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The ostomy type is stored as the chosen display string, not as an index into the array.
		editor.putString(DetailsFragment.PREFS_KEY_OSTOMY, ostomy);
		editor.apply();
		mAdapter.notifyDataSetChanged();

	}
}
