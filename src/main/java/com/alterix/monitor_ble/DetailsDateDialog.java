package com.alterix.monitor_ble;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A date picker with a fixed title, for the date of birth.
 * @see DetailsFragment
 */
public class DetailsDateDialog extends DatePickerDialog
{
	public DetailsDateDialog(Context context, OnDateSetListener listener, int titleRes, int year, int month, int day)
	{
		super(context, listener, year, month, day);
		setTitle(titleRes);
	}
}
