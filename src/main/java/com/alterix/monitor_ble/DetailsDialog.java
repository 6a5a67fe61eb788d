package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog with a text entry that is initialized to a value passed into newInstance
 * The 'request' value passed in is handed back to the listener with the response.
 * @see DetailsFragment
 */
public final class DetailsDialog extends DialogFragment
{
	/**
	 * The request id is only echoed back through onDetailSave, so one listener can tell the fields
	 * apart. A null currentValue leaves the field empty, so the hint shows.
	 */
	public static DetailsDialog newInstance(int request, int title, int hint, String currentValue)
	{
		DetailsDialog f = new DetailsDialog();
		Bundle args = new Bundle();
		args.putInt("request", request);
		args.putInt("title", title);
		args.putInt("hint", hint);
		args.putString("currentValue", currentValue);
		f.setArguments(args);
		return f;
	}

	private int mRequest;
	private int mTitle;
	private int mHint;
	private String mCurrentValue;
	

	public interface DetailsDialogListener
	{
		/**
		 * User has clicked the save button
		 * 
		 * @param request
		 *            The request value the dialog was created with.
		 * @param text
		 *            The field's currently-set value.
		 */
		public void onDetailSave(int request, String text);
	}

	private DetailsDialogListener mListener;

	/**
	 * The fragment tagged "details_fragment" implements DetailsDialogListener. We get a
	 * reference, but should only access it when the save button is clicked.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The listener is the fragment tagged "details_fragment", not the activity. If no
			// fragment has that tag, casting null succeeds and mListener stays null.
			mListener = (DetailsDialogListener) getFragmentManager().findFragmentByTag("details_fragment");
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement DetailsDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		
		// Values come from the arguments bundle, so they are still there when the dialog is
		// recreated.
		mRequest = bundle.getInt("request");
		mTitle = bundle.getInt("title");
		mHint = bundle.getInt("hint");
		mCurrentValue = bundle.getString("currentValue");		
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_details, null);
		final EditText editText = (EditText) v.findViewById(R.id.et_detail);
		editText.setHint(mHint);
		if (mCurrentValue !=null) {editText.setText(mCurrentValue);
			}
			
		b = b.setView(v);
		b = b.setTitle(mTitle);
		b = b.setPositiveButton(R.string.dialog_details_save, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The raw text is passed on unchanged, including an empty string.
				mListener.onDetailSave(mRequest, editText.getText().toString());
			}
		});
		b = b.setNegativeButton(R.string.dialog_details_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Ignored
			}
		});
		return b.create();
	}
}
