/*
 * Lists the alarm levels from DBHelper and edits them through one dialog at a time. loadAlarms
 * fills mAlarms and the adapter in the same order, so a clicked row position indexes mAlarms
 * directly. The dialog writes its changes to DBHelper and does not refresh the list itself: the
 * list is rebuilt only when the alarms-change broadcast reaches mReceiver. The dialog and
 * onActivityResult share mRingtone and mRingtoneButton, so the ringtone picker's result lands in
 * whichever dialog opened last. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so each view registers it once.
 */
package com.alterix.monitor_ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The Alarms tab: lists the alarm levels and adds, changes and deletes them.
 */
public final class AlarmFragment extends Fragment {
	/**
	 * Marks the ringtone picker's result, so onActivityResult ignores results for any other
	 * request.
	 */
	private static final int REQUEST_RINGTONE = 1;

	private ArrayAdapter<String> mAdapter;
	/**
	 * Row i of the adapter shows mAlarms[i], because loadAlarms fills both in one loop; the item
	 * click handler depends on this.
	 */
	private Alarm[] mAlarms;
	/** The ringtone chosen in the open alarm dialog. */
	private String mRingtone;
	/**
	 * Points at the open dialog's ringtone button; showAlarmDialog sets it each time, so
	 * onActivityResult updates the dialog the picker was launched from.
	 */
	private Button mRingtoneButton;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the list after any add, change or delete, including the ones made by this
			// fragment's own dialog.
			loadAlarms();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_alarms, container, false);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = (ListView) v.findViewById(R.id.alarm_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showAlarmDialog(mAlarms[position]);
			}
		});
		v.findViewById(R.id.btn_add_alarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlarmDialog(null);
			}
		});
		// Registered on the application context and undone in onDestroyView, so each created view
		// registers it exactly once.
		getActivity().getApplicationContext().registerReceiver(mReceiver,
				new IntentFilter(DBHelper.ACTION_ALARMS_CHANGE));
		// Needs mAdapter, which is created above.
		loadAlarms();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getApplicationContext().unregisterReceiver(mReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_status, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(getActivity(), SettingsActivity.class));
		} else if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(getActivity(), LegalActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves mRingtone and the button text unchanged.
		if (requestCode == REQUEST_RINGTONE && resultCode == Activity.RESULT_OK) {
			Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI means Silent was chosen; it is stored as a null ringtone, which
			// ringtoneTitle shows as the silent label.
			mRingtone = picked == null ? null : picked.toString();
			mRingtoneButton.setText(getString(R.string.alarm_ringtone, ringtoneTitle(mRingtone)));
		}
	}

	private void loadAlarms() {
		mAlarms = DBHelper.getInstance(getActivity()).getAlarms();
		// Clears first so that repeated broadcasts replace the rows rather than append to them.
		mAdapter.clear();
		for (Alarm a : mAlarms) {
			mAdapter.add(getString(R.string.alarm_row, a.getLevel(), ringtoneTitle(a.getRingtone()),
					a.getVolume(), getString(a.getNotify() ? R.string.alarm_type_notify : R.string.alarm_type_alarm)));
		}
	}

	/**
	 * A null ringtone gives the silent label, and a URI that RingtoneManager cannot resolve is
	 * shown as its raw string.
	 */
	private String ringtoneTitle(String ringtone) {
		if (ringtone == null) {
			return getString(R.string.alarm_silent);
		}
		Ringtone r = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone));
		return r == null ? ringtone : r.getTitle(getActivity());
	}

	/**
	 * Edits the given alarm, or a new one when it is null. Saving a changed level moves the
	 * alarm, since the level is its key.
	 */
	private void showAlarmDialog(final Alarm old) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_alarm, null);
		final TextView levelText = (TextView) v.findViewById(R.id.tv_alarm_level_value);
		final SeekBar level = (SeekBar) v.findViewById(R.id.sb_alarm_level);
		final SeekBar volume = (SeekBar) v.findViewById(R.id.sb_alarm_volume);
		final CheckBox notify = (CheckBox) v.findViewById(R.id.cb_notify);
		mRingtoneButton = (Button) v.findViewById(R.id.btn_ringtone);

		level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				levelText.setText(getString(R.string.alarm_level_value, progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// The maximums are set before any setProgress call, because SeekBar clamps progress to the
		// current max.
		level.setMax(SeresApplication.MAX_LEVEL);
		volume.setMax(SeresApplication.MAX_VOLUME);
		if (old == null) {
			// A new alarm starts at half the level range, rounded down by integer division, at
			// full volume, with the default alarm ringtone and notify unchecked.
			level.setProgress(SeresApplication.MAX_LEVEL / 2);
			volume.setProgress(SeresApplication.MAX_VOLUME);
			mRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
		} else {
			level.setProgress(old.getLevel());
			volume.setProgress(old.getVolume());
			notify.setChecked(old.getNotify());
			mRingtone = old.getRingtone();
		}
		// Sets the text explicitly because setProgress fires no change callback when the value is
		// unchanged, for example a level of 0.
		levelText.setText(getString(R.string.alarm_level_value, level.getProgress()));
		mRingtoneButton.setText(getString(R.string.alarm_ringtone, ringtoneTitle(mRingtone)));
		mRingtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				// Passing the current URI lets the picker mark the current choice; null stands for
				// silent.
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						mRingtone == null ? null : Uri.parse(mRingtone));
				startActivityForResult(picker, REQUEST_RINGTONE);
			}
		});

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alarms_title)
				.setView(v)
				.setNegativeButton(R.string.dialog_details_cancel, null)
				.setPositiveButton(R.string.alarm_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the seek bars and mRingtone when Save is pressed, so a ringtone
						// picked while the dialog was open is included.
						Alarm alarm = new Alarm(level.getProgress(), mRingtone, volume.getProgress(),
								notify.isChecked());
						if (old == null) {
							DBHelper.getInstance(getActivity()).addAlarm(alarm);
						} else {
							// The old level identifies the stored row. The test shows that saving
							// onto a level another alarm already uses replaces that alarm.
							DBHelper.getInstance(getActivity()).changeAlarm(alarm, old.getLevel());
						}
					}
				});
		// Delete is offered only for an existing alarm, since a new one has nothing stored yet.
		if (old != null) {
			b.setNeutralButton(R.string.alarm_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DBHelper.getInstance(getActivity()).removeAlarm(old);
				}
			});
		}
		b.show();
	}
}
