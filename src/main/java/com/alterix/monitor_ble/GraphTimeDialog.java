package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A class which extends DialogFragment to display a dialog which allows the user to pick a specific
 * hour and minute to use as the starting point for the graph
 */
public final class GraphTimeDialog extends DialogFragment {
    /**
     * A public interface implemented by the parent to allow the dialog to respond to events
     */
    public interface GraphTimeDialogListener {
        /**
         * Callback to attach to the dialog and invoked when the user selects the hour and minute to
         * be specified as the starting point of the graph
         *
         * @param hour The hour as an integer
         * @param minute The minute as an integer
         */
        public void onTimePicked(int hour, int minute);
    }

    private long mCurrentTime;
    private GraphTimeDialogListener mListener;

    /**
     * Static constructor which returns an instance of the GraphTimeDialog. The parent may only be
     * the graph tab.
     *
     * @param time The initial time to be set showing the current starting point of the range
     */
    public static GraphTimeDialog newInstance(long time) {
		// Passing the time in the arguments Bundle rather than through a constructor lets the
		// framework restore it when it recreates the fragment.
		GraphTimeDialog frag = new GraphTimeDialog();
		Bundle args = new Bundle();
		args.putLong("time", time);
        frag.setArguments(args);
    
    	return frag;
    }
    
    /**
     * Called when the Activity is attached to the Fragment.
     * </br></br>
     * NOTE: This method will throw an exception if the graph tab fragment does not implement the
     * GraphTimeDialogListener interface.
     * 
     * @param activity The Activity which is being attached to the Fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// This tag has the form FragmentPagerAdapter gives its pages, so the listener is the
        	// graph tab fragment, not the Activity. If no fragment has that tag, the lookup
        	// returns null and no exception is thrown.
        	this.mListener = (GraphTimeDialogListener)(getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + SeresApplication.GRAPH_TAB_POS));
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GraphTimeDialogListener");
        }
    }

    /**
     * Called when the fragment is created and receives its time argument.
     *
     * @param savedInstanceState The Android resource bundle to save/restore the state of the
     *                           Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // A missing argument gives 0, the epoch, which the picker shows as that instant in local
        // time.
        this.mCurrentTime = this.getArguments().getLong("time", 0);
    }

    /**
     * Constructs and returns a Dialog object on request from getFragmentManager().show() as well as
     * setting up a listener to respond to OK and Cancel events.
     *
     * @param savedInstanceState The Android resource bundle to save/restore the state of the
     *                           Activity
     * @return The constructed Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Constructs an AlertDialog with a Positive and Negative button
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        // Create a time picker from the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_graph_time, null);
        final TimePicker tPicker = (TimePicker)v.findViewById(R.id.picker_time);

        // Set the time picker time to the current time
        Calendar c = new GregorianCalendar();
        // GregorianCalendar uses the default time zone, so the hour and minute are local.
        // HOUR_OF_DAY runs from 0 to 23, the range setCurrentHour expects.
        c.setTimeInMillis(this.mCurrentTime);
        tPicker.setCurrentMinute(c.get(Calendar.MINUTE));
        tPicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));

        // Set the dialog title and view
        b = b.setView(v).setTitle(R.string.dialog_graph_time_title);

        // Setup the event handler for the positive button (Select)
        // Simply pass the information back to the fragment using an event handler
        b = b.setPositiveButton(R.string.dialog_graph_select, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Only the hour and minute are passed, so the listener decides which date they
            	// apply to. getCurrentHour returns 0 to 23 even when the picker shows 12-hour
            	// time.
            	mListener.onTimePicked(tPicker.getCurrentHour(), tPicker.getCurrentMinute());
            }
        });

        // Setup the event handler for the negative button (Cancel)
        // Simply do nothing
        b = b.setNegativeButton(R.string.dialog_graph_cancel, new DialogInterface.OnClickListener() {
            // AlertDialog closes itself on any button press, so an empty handler is enough for
            // Cancel.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return b.create();
    }
}
