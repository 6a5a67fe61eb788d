package com.alterix.monitor_ble;

import android.content.Context;

/**
 * A date picker with a fixed title, for the start date of the cumulative output.
 * @see DetailsFragment
 */
public final class EHOIDetailsCumulativeDialog extends DetailsDateDialog
{
	public EHOIDetailsCumulativeDialog(Context context, OnDateSetListener listener, int titleRes, int year, int month, int day)
	{
		super(context, listener, titleRes, year, month, day);
	}
}
