/*
 * Shows a dialog that lets the user cut a stored measurement's volume by a percentage picked on a
 * 0–100 slider, then closes the host activity. The three lifecycle methods must run in order.
 * onCreate reads the level, volume and measurement time from the arguments. onCreateView inflates
 * the layout into rootView. onActivityCreated then looks up the widgets inside rootView and wires
 * them. Pressing adjust passes the slider value to modifyVolume, which saves the reduced volume
 * for the measurement at mTime; cancel only dismisses.
 */
package com.alterix.monitor_ble;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * EHOIVerifyAlarmFragment
 * Slider displayed for alarms that are sent based on the EHOI reported measurement
 * 
 *
 */
public class EHOIVerifyAlarmFragment extends DialogFragment {
	
	private View rootView;
	private TextView instructionsTextView;
	private SeekBar volumeAdjustmentSeekBar;
	private TextView currentPercentTextView;
	private Button adjustButton;
	private Button cancelButton;
	/**
	 * Level from the arguments, shown in the instructions; mVolumeInMLs and mTime give the volume
	 * and timestamp of the measurement to update.
	 */
	private int mLevel;
	private float mVolumeInMLs;
	private long mTime;
	
	/**
	 * Constants
	 */
	protected static final String ACTION_MEASURE_NOTIFICATION_TAPPED = "com.alterix.monitor.AlarmService.action.ALARM_MEASURE_NOTIFICATION_TAPPED";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	    instructionsTextView = (TextView) rootView.findViewById(R.id.tv_slider_instructions);
		
	    instructionsTextView.setText(getResources().getString(R.string.ehoi_slider_instructions, mLevel));

	    volumeAdjustmentSeekBar = (SeekBar) rootView.findViewById(R.id.sb_volume_slider);
	    
	    volumeAdjustmentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    	   @Override
	    	   public void onStopTrackingTouch(SeekBar seekBar) {
	    	   }

	    	   @Override
	    	   public void onStartTrackingTouch(SeekBar seekBar) {
	    	   }

	    	   @Override
	    	   public void onProgressChanged(SeekBar seekBar, int progress, 
	    	     boolean fromUser) {

	    		   // Shows the slider position as a percent each time it moves, whether moved by
	    		   // the user or by code.
	    		   currentPercentTextView.setText(getResources().getString(R.string.ehoi_slider_current_percent, seekBar.getProgress()));
	    	   } 
    	});
	    
	    volumeAdjustmentSeekBar.setProgress(0);
	    volumeAdjustmentSeekBar.setMax(100);
	    
	    currentPercentTextView = (TextView) rootView.findViewById(R.id.tv_current_percent);
	    currentPercentTextView.setText(getResources().getString(R.string.ehoi_slider_current_percent, 0));
	    
	    adjustButton = (Button) rootView.findViewById(R.id.btn_adjust_volume);
	    
	    adjustButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The write happens before dismiss and finish, since modifyVolume needs
				// getActivity() for the database context.
				modifyVolume(volumeAdjustmentSeekBar.getProgress());
				dismiss();
				getActivity().finish();
			}
		});
	    
	    cancelButton = (Button) rootView.findViewById(R.id.btn_no_adjust_volume);
	    
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				getActivity().finish();
				
			}
		});
	 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_manual_slider, container);
		
		getDialog().setTitle(R.string.ehoi_slider_title);
		
		return rootView;

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 Bundle argsBundle = getArguments();
		 mLevel = argsBundle.getInt(AlarmActivity.EXTRA_LEVEL);
		 mVolumeInMLs = argsBundle.getFloat("com.alterix.monitor.AlarmActivity.EXTRA_MEASVOL");
		 mTime = argsBundle.getLong("com.alterix.monitor.AlarmActivity.EXTRA_MEASTIME");
		 
		 setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);

		
	}
	
	/**
	 * Apply new volume to inserted ML record
	 */
	private void modifyVolume(int percentageToSubtract) {
		// Example: 250 mL at 33% gives 0.33 × 250 = 82.5, truncated to 82 by the int cast below,
		// so 168 mL is saved; at 0% the volume is unchanged.
		float percentAsVolume = .01f * percentageToSubtract;
		
		float volumeToSubtract = mVolumeInMLs * percentAsVolume;
		
		float newVolume = mVolumeInMLs - (int) volumeToSubtract;
		
		// Floors the result at zero before it is saved.
		if( newVolume < 0 ) {
			newVolume = 0;
		}
		
		DBHelper dbHelper = DBHelper.getInstance(getActivity().getApplicationContext());
		// Saves the new volume against the measurement time read in onCreate.
		dbHelper.updateMeasurementVolume(mTime, newVolume);

		
		
	}

}
