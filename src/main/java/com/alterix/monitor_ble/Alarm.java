package com.alterix.monitor_ble;

/**
 * One alarm level: the fill percentage that fires it, the ringtone and alarm-stream volume it
 * plays, and whether it only posts a notification instead.
 */
public final class Alarm {
	private final int mLevel;
	private final String mRingtone;
	private final int mVolume;
	private final boolean mNotify;

	public Alarm(int level, String ringtone, int volume, boolean notify) {
		mLevel = level;
		mRingtone = ringtone;
		mVolume = volume;
		mNotify = notify;
	}

	public int getLevel() {
		return mLevel;
	}

	public String getRingtone() {
		return mRingtone;
	}

	public int getVolume() {
		return mVolume;
	}

	public boolean getNotify() {
		return mNotify;
	}
}
