package com.alterix.monitor_ble;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Full-screen alarm that AlarmService starts when the bag passes an alarm level. It plays the
 * alarm's ringtone until dismissed, then asks the user to check the reading.
 */
public final class AlarmActivity extends FragmentActivity {
	protected static final String EXTRA_RINGTONE = "com.alterix.monitor.AlarmActivity.EXTRA_RINGTONE";
	protected static final String EXTRA_LEVEL = "com.alterix.monitor.AlarmActivity.EXTRA_LEVEL";
	protected static final String EXTRA_VOLUME = "com.alterix.monitor.AlarmActivity.EXTRA_VOLUME";
	protected static final String EXTRA_UPDATE = "com.alterix.monitor.AlarmActivity.EXTRA_UPDATE";
	protected static final String EXTRA_BATLOW = "com.alterix.monitor.AlarmActivity.EXTRA_BATLOW";

	private MediaPlayer mPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.tv_alarm_level)).setText(
				getString(R.string.alarm_level, extras.getInt(EXTRA_LEVEL)));
		((TextView) findViewById(R.id.tv_alarm_update)).setText(extras.getString(EXTRA_UPDATE));
		((TextView) findViewById(R.id.tv_alarm_batlow)).setText(extras.getString(EXTRA_BATLOW));
		findViewById(R.id.btn_alarm_dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSound();
				// The dialog reads the level, volume and time from the alarm's extras and
				// finishes this activity when it closes.
				EHOIVerifyAlarmFragment verify = new EHOIVerifyAlarmFragment();
				verify.setArguments(getIntent().getExtras());
				verify.show(getSupportFragmentManager(), "verify_alarm");
			}
		});

		startSound(extras.getString(EXTRA_RINGTONE), extras.getInt(EXTRA_VOLUME));
	}

	@Override
	protected void onDestroy() {
		stopSound();
		super.onDestroy();
	}

	/** Loops the ringtone on the alarm stream at the alarm's volume. */
	private void startSound(String ringtone, int volume) {
		if (ringtone == null) {
			return;
		}
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mPlayer.setDataSource(this, Uri.parse(ringtone));
			mPlayer.setLooping(true);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			EHOILogger.getInstance(this).addLineToLogFile(
					String.format("Unable to play the alarm ringtone: %s.", e.getMessage()));
		}
	}

	private void stopSound() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
