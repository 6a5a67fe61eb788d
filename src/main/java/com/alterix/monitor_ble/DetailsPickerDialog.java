/*
 * Lets the user pick the report frequency in days with a NumberPicker bounded by DAY_PICKER_MIN
 * and DAY_PICKER_MAX. The picker starts at the value stored under DetailsFragment.PREFS_KEY_RFREQ,
 * or at DAY_PICKER_DEF when nothing is stored. Save passes the chosen value to the fragment tagged
 * "details_fragment", and this dialog does not write the preference itself.
 */
package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

/**
 * Picks the report frequency in days.
 * @see DetailsFragment
 */
public final class DetailsPickerDialog extends DialogFragment
{
	public interface DetailsPickerDialogListener
	{
		public void onDaysPicked(int frequency);
	}

	private DetailsPickerDialogListener mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The listener is the details fragment found by its tag, not the host activity.
			mListener = (DetailsPickerDialogListener) getFragmentManager().findFragmentByTag("details_fragment");
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DetailsPickerDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(SeresApplication.DAY_PICKER_MIN);
		picker.setMaxValue(SeresApplication.DAY_PICKER_MAX);
		// Reads the same preferences file and key that DetailsFragment uses, so the picker opens
		// at the saved frequency.
		picker.setValue(getActivity().getApplicationContext()
				.getSharedPreferences(DetailsFragment.PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(DetailsFragment.PREFS_KEY_RFREQ, SeresApplication.DAY_PICKER_DEF));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_details_title_repfreq)
				.setView(picker)
				.setPositiveButton(R.string.dialog_details_save, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Sends the value to the listener on Save only; Cancel leaves the stored
						// frequency unchanged.
						mListener.onDaysPicked(picker.getValue());
					}
				})
				.setNegativeButton(R.string.dialog_details_cancel, null)
				.create();
	}
}
