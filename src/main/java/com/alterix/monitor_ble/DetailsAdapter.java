/*
 * Builds the rows of the patient details list from the "PatientDetails" shared preferences. There
 * are seven bold header rows, each followed by its value row, then one row per stored email
 * address and a final row for adding a new address. updateValues loads every field into members at
 * construction and again on every notifyDataSetChanged, so the list only shows stored changes
 * after that call. getStringForPosition turns the cached values into display text, using
 * placeholder strings for unset fields and locale date formats for dates, while getItem hands back
 * the raw values. Header rows report themselves disabled, so only value and email rows receive
 * clicks.
 */
package com.alterix.monitor_ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Takes data from shared preferences and formats it for the details screen.
 */
public final class DetailsAdapter extends BaseAdapter
{
	/**
	 * Holds the application context taken from the passed-in context, not the passed-in context
	 * itself.
	 */
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Number of fixed items, not including email addresses
	 */
	private static final int NUM_ITEMS = 14;

	private String mName;
	private String mPatientNum;
	private int mReportFrequency;
	private List<String> mEmailAddresses;
	private String mOstomy;
	/**
	 * Date of birth packed as year*10000 + zero-based month*100 + day, or -1 when unset.
	 */
	private int mDateOfBirth;
	/**
	 * Cumulative start time in epoch milliseconds, or -1 when unset.
	 */
	private long mCumulativeStartTime;
	/**
	 * Header positions are even and each value row sits at header + 1. Positions 0 to 12 hold the
	 * fixed rows including the email header, emails start at 13, and one row after them adds a new
	 * address, which is why the fixed item count is 14.
	 */
	protected static final int HEADER_POS_NAME = 0;
	protected static final int HEADER_POS_PATNUM = 2;
	protected static final int HEADER_POS_DOB = 4;
	protected static final int HEADER_POS_OSTOMY = 6;
	protected static final int HEADER_POS_REPFREQ = 8;
	protected static final int HEADER_POS_CUMULATIVE = 10;
	protected static final int HEADER_POS_EMAILAD = 12;

	public DetailsAdapter(Context context)
	{
		mContext = context.getApplicationContext();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		updateValues();
	}

	public int emailCount()
	{
		return mEmailAddresses.size();
	}

	@Override
	public int getCount()
	{
		// Example: with two stored addresses the count is 16, with emails at positions 13 and 14
		// and the add-new row at 15.
		return NUM_ITEMS + emailCount();
	}

	private String getDateOfBirth()
	{
		String ret;
		if (mDateOfBirth != -1)
		{
			int dob = mDateOfBirth;
			// Example: 19850315 gives day 15, month 3 and year 1985. The month is zero-based, as
			// GregorianCalendar expects, so this formats as 15 April 1985 in the default locale's
			// date style.
			int day = dob %100;
			int month = (dob /100) %100;
			int year = dob /10000;

			Calendar c = new GregorianCalendar(year, month,day);
			DateFormat d = DateFormat.getDateInstance();
			ret = d.format(c.getTime());
		}
		else
		{
			ret = mContext.getString(R.string.details_no_dob);
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position)
	{
		// Returns raw values rather than display text: strings may be null, numbers come back as
		// decimal strings, and the date of birth comes back as the boxed packed int, not a
		// formatted date.
		switch (position)
		{
			case HEADER_POS_NAME:
				return mContext.getString(R.string.details_header_name);
			case HEADER_POS_NAME + 1:
				return mName;
			case HEADER_POS_PATNUM:
				return mContext.getString(R.string.details_header_patnum);
			case HEADER_POS_PATNUM + 1:
				return mPatientNum;
			case HEADER_POS_REPFREQ:
				return mContext.getString(R.string.details_header_repfreq);
			case HEADER_POS_REPFREQ + 1:
				return Long.toString(mReportFrequency);
			case HEADER_POS_EMAILAD:
				return mContext.getString(R.string.details_header_emailadd);
			case HEADER_POS_OSTOMY:
				return mContext.getString(R.string.details_header_ostomy);
			case HEADER_POS_OSTOMY+1:
				return mOstomy;
			case HEADER_POS_CUMULATIVE:
				return mContext.getString(R.string.dialog_details_cumulative_title);
			case HEADER_POS_CUMULATIVE+1:
				return Long.toString(mCumulativeStartTime);
			case HEADER_POS_DOB:
				return mContext.getString(R.string.details_header_dob);
			case HEADER_POS_DOB +1:
				return mDateOfBirth;
			default:
				// Past the fixed rows, an offset from 13 that is below the email count returns
				// that address; anything else, including the add-new row, returns its label. The
				// fragment checks for a String here to open the delete dialog.
				return position - (HEADER_POS_EMAILAD + 1) < emailCount() ? mEmailAddresses
						.get(position - (HEADER_POS_EMAILAD + 1))
						: mContext.getString(R.string.details_header_emailnew);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	private String getName()
	{
		// A null or empty name falls back to the placeholder, while getOstomy below only checks
		// for null.
		return (mName != null && !mName.isEmpty()) ? mName : mContext.getString(R.string.details_no_name);
	}
	
	private String getOstomy()
	{
		return (mOstomy != null) ? mOstomy : mContext.getString(R.string.details_no_ostomy);
	}

	private String getPatientNumber()
	{
		return (mPatientNum != null && !mPatientNum.isEmpty()) ? mPatientNum
				: mContext.getString(R.string.details_no_patnum);
	}

	private String getReportFrequency()
	{
		// The frequency is inserted into a format string resource; -1 is the default read when the
		// key is absent.
		return mReportFrequency != -1 ? mContext.getString(R.string.dialog_details_picker_text, mReportFrequency)
				: mContext.getString(R.string.details_no_repfreq);
	}

	private String getCumulativeStartTime()
	{
		String ret;
		if (mCumulativeStartTime != -1)
		{
			Calendar c = new GregorianCalendar();
			// The stored milliseconds are converted through the default time zone, the same one
			// the fragment used to store local midnight.
			c.setTime(new Date(mCumulativeStartTime));
			DateFormat d = DateFormat.getDateInstance();
			ret = d.format(c.getTime());
		}
		else
		{
			ret = mContext.getString(R.string.details_no_cumulative);
		}
		return ret;
	}

	private String getStringForPosition(int position)
	{
		switch (position)
		{
			case HEADER_POS_NAME:
				return mContext.getString(R.string.details_header_name);
			case HEADER_POS_NAME + 1:
				return getName();
			case HEADER_POS_PATNUM:
				return mContext.getString(R.string.details_header_patnum);
			case HEADER_POS_PATNUM + 1:
				return getPatientNumber();
			case HEADER_POS_REPFREQ:
				return mContext.getString(R.string.details_header_repfreq);
			case HEADER_POS_REPFREQ + 1:
				return getReportFrequency();
			case HEADER_POS_EMAILAD:
				return mContext.getString(R.string.details_header_emailadd);
			case (HEADER_POS_OSTOMY):
				return mContext.getString(R.string.details_header_ostomy);
			case HEADER_POS_OSTOMY + 1:
				return getOstomy();
			case HEADER_POS_CUMULATIVE:
				return mContext.getString(R.string.dialog_details_cumulative_title);
			case HEADER_POS_CUMULATIVE+1:
				return getCumulativeStartTime();
			case HEADER_POS_DOB:
				return mContext.getString(R.string.details_header_dob);
			case HEADER_POS_DOB + 1:
				return getDateOfBirth();	
			default:
				// Same email range test as getItem, written as position < 13 + count.
				return position < emailCount() + HEADER_POS_EMAILAD + 1 ? mEmailAddresses.get(position
						- (HEADER_POS_EMAILAD + 1)) : mContext.getString(R.string.details_header_emailnew);
		}
	}

	private int getStyleForPosition(int position)
	{
		return isHeader(position) ? Typeface.BOLD : Typeface.NORMAL;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup) Uses a ViewHolder to avoid repeated view lookups.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder v;
		if (convertView == null)
		{
			v = new ViewHolder();
			// A row is inflated only when the list offers no recycled view; the holder kept in the
			// view's tag saves the findViewById lookup on reuse.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
			v.text = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(v);
		}
		else
		{
			v = (ViewHolder) convertView.getTag();
		}
		v.text.setText(getStringForPosition(position));
		// The typeface is set on every bind because a recycled view may last have shown a bold
		// header.
		v.text.setTypeface(null, getStyleForPosition(position));
		return convertView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Disabled header rows get no clicks from the ListView, so the fragment's click handler
		// only sees value and email rows.
		return !isHeader(position);
	}

	private boolean isHeader(int position)
	{
		return position == HEADER_POS_NAME || position == HEADER_POS_PATNUM || position == HEADER_POS_REPFREQ
				|| position == HEADER_POS_EMAILAD|| position == HEADER_POS_DOB|| position == HEADER_POS_OSTOMY|| position == HEADER_POS_CUMULATIVE;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Reloading before the base call means the redraw it triggers reads the fresh values; each
		// save in the fragment applies its edit and then calls this.
		updateValues();
		super.notifyDataSetChanged();
	}

	private void updateValues()
	{
		SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences(DetailsFragment.PREFS_NAME,
				Context.MODE_PRIVATE);
		mName = settings.getString(DetailsFragment.PREFS_KEY_NAME, null);
		mPatientNum = settings.getString(DetailsFragment.PREFS_KEY_PATNUM, null);
		// Addresses are stored as one string joined with the "@@@" separator; an empty string
		// means there are no addresses.
		String prefsemails = settings.getString(DetailsFragment.PREFS_KEY_EMAIL, "");
		if (prefsemails.isEmpty())
		{
			mEmailAddresses = new ArrayList<String>();
		}
		else
		{
			// Add -1 to split so that it doesn't remove the empty fields
			mEmailAddresses = new ArrayList<String>(Arrays.asList(prefsemails
					.split(DetailsFragment.PREFS_KEY_EMAIL_SEPARATOR, -1)));
		}
		mReportFrequency = settings.getInt(DetailsFragment.PREFS_KEY_RFREQ, -1);
		mOstomy = settings.getString(DetailsFragment.PREFS_KEY_OSTOMY, null);
		mDateOfBirth = settings.getInt(DetailsFragment.PREFS_KEY_DOB, -1); // invalid value
		mCumulativeStartTime = settings.getLong(DetailsFragment.PREFS_KEY_CUMULATIVE, -1); // invalid value
	}

	/**
	 * Caches the single TextView of a simple_list_item_1 row.
	 */
	private static class ViewHolder
	{
		TextView text;
	}
}
