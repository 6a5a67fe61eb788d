/*
 * Confirms deleting one report e-mail address. newInstance puts the address into the fragment
 * arguments. The listener is not the activity but the fragment tagged "details_fragment", found in
 * onAttach. Confirming passes the address to onDeleteEmail, and cancelling does nothing.
 */
package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to delete a report e-mail address.
 * @see DetailsFragment
 */
public final class DetailsDeleteDialog extends DialogFragment
{
	public interface DetailsDeleteDialogListener
	{
		public void onDeleteEmail(String email);
	}

	/**
	 * Keeps the address in the arguments Bundle, which the fragment manager restores together with
	 * the fragment.
	 */
	public static DetailsDeleteDialog newInstance(String email)
	{
		DetailsDeleteDialog f = new DetailsDeleteDialog();
		Bundle args = new Bundle();
		args.putString("email", email);
		f.setArguments(args);
		return f;
	}

	private DetailsDeleteDialogListener mListener;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Looks the listener up by the fragment tag, so it fails when the details fragment
			// does not implement the interface.
			mListener = (DetailsDeleteDialogListener) getFragmentManager().findFragmentByTag("details_fragment");
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DetailsDeleteDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String email = getArguments().getString("email");
		return new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.dialog_details_delete, email))
				.setPositiveButton(R.string.alarm_delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Hands the deletion to the listener; this dialog changes no stored data.
						mListener.onDeleteEmail(email);
					}
				})
				.setNegativeButton(R.string.dialog_details_cancel, null)
				.create();
	}
}
