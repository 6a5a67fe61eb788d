/*
 * Lists the ostomy types from a string array resource and passes the text of the chosen entry to
 * the listener. The listener is the fragment tagged "details_fragment" in the fragment manager,
 * looked up in onAttach. If that fragment does not implement the interface, the cast fails and a
 * ClassCastException is rethrown naming the interface.
 */
package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with an list of options to allow the user to choose an ostomy type
 */
public final class DetailsOstomyDialog extends DialogFragment
{
	public interface DetailsOstomyDialogListener
	{
		/**
		 * User has clicked a menu item
		 * 
		 * @param ostomy
		 *            Ostomy type.
		 */
		public void onOstomyPicked(String ostomy);
	}

	private DetailsOstomyDialogListener mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			mListener = (DetailsOstomyDialogListener) getFragmentManager().findFragmentByTag("details_fragment");
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DetailsOstomyDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_details_ost_title);
		return b.setItems(R.array.details_ostomy_types, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The array is read again on each click and indexed by the chosen row, so the text
				// passed on matches the entry shown.
				mListener.onOstomyPicked(getResources().getStringArray(R.array.details_ostomy_types)[which]);
			}
		}).create();
	}
}
