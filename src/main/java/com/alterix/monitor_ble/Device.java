/*
 * An immutable sensor record that exposes its stored fields through getters only. These include
 * the identity, pairing state and time, and the calibration bounds.
 */
package com.alterix.monitor_ble;

/**
 * A sensor as stored in the devices table, with its calibration bounds.
 */
public final class Device {
	private final int mId;
	private final String mName;
	private final String mAddress;
	private final boolean mPaired;
	/**
	 * Returned by getPairingTime.
	 */
	private final long mPairedAt;
	private final int mVersion;
	/**
	 * The lower and upper bounds are the calibration range stored with the sensor; this class does
	 * not check their order.
	 */
	private final int mLowerBound;
	private final int mUpperBound;
	private final boolean mLeDevice;

	public Device(int id, String name, String address, boolean paired, long pairedAt, int version,
			int lowerBound, int upperBound, boolean leDevice) {
		mId = id;
		mName = name;
		mAddress = address;
		mPaired = paired;
		mPairedAt = pairedAt;
		mVersion = version;
		mLowerBound = lowerBound;
		mUpperBound = upperBound;
		mLeDevice = leDevice;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public boolean isPaired() {
		return mPaired;
	}

	public long getPairingTime() {
		return mPairedAt;
	}

	public int getVersion() {
		return mVersion;
	}

	public int getLowerBound() {
		return mLowerBound;
	}

	public int getUpperBound() {
		return mUpperBound;
	}

	public boolean isLeDevice() {
		return mLeDevice;
	}
}
