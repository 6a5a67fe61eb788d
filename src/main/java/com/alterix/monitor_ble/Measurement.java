package com.alterix.monitor_ble;

/**
 * Class which represents one measurement
 */
public final class Measurement {
	
	/**
	 * This is added to the lower ADC value for LE measurements, and 0 leaves that value unchanged.
	 */
	public static final int LOWER_ADJUSTMENT_BLE = 0;	
	/**
	 * Integer value added to upper ADC value to prevent clipping at the top
	 */
	public static final int UPPER_ADJUSTMENT_BLE = -30;	
	/**
	 * Integer value added to lower ADC value to prevent clipping at the bottom
	 */
	public static final int LOWER_ADJUSTMENT = -25;
	/**
	 * Integer value added to upper ADC value to prevent clipping at top
	 */
	public static final int UPPER_ADJUSTMENT = 65;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_A = 156300.0f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_A_Y = 848948.0f; 
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_A_Z = 1446668.0f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_B = 3.9f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_B_Y = 5.71f;	
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_B_Z = 5.71f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_BLE_C = .004f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_BLE_C_Y = .004f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_BLE_C_Z = .006f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_BLE_D = 0.9F;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_BLE_D_Y = 1.2f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_BLE_D_Z = 1.9f;
	/**
	 * Floating point calibration coefficient to calculate volume based on radius
	 */
	public static final float CALIB_N = 0.5f;
	
	public static final String TAG = "Measurement";
		
	/**
	 * Minimum radius allowed by the radius calculation
	 */
	public static final float MIN_RADIUS = 5f;
	/**
	 * Largest possible value for radius in the radius calculation
	 */
	public static final float HUGE_RADIUS = 1000000f;
			
	/**
	 * Only the radius derived from the raw ADC values is kept. The upper, lower and raw readings
	 * are not stored.
	 */
	private final float mRadius;
	private final long mTime;
	private final int mId;
	private final int mBattery;
	private final int mDeviceId;
	private final boolean mIsLeMeasurement;
	private final int mXAccel;
	private final int mYAccel;
	private final int mZAccel;
	private final float mAdjustedVolume;
	private final boolean mAdjustedForAir;
	
	/**
	 * Maximum volume per bag. This value must be constant or volume calculations will fail.
	 */
	public static final int ML_PER_BAG = 200;
	
	/**
	 * Determines the adc number from the result (as a fraction)
	 * 
	 * @param upper adc number of highest setting
	 * @param lower adc number of lowest setting
	 * @param result result from 0 to 1, or value from getResult(). May be greater than 1 or less
	 * than 0.
	 * @return adc number
	 */
	public static int getAdcFromFraction(int upper, int lower, float result) {
		// This always uses the non-LE adjustments, so it inverts only the non-LE path of getRadius
		// and getVolume, apart from their clamping.
		upper += UPPER_ADJUSTMENT;
		lower += LOWER_ADJUSTMENT;
		float radius;
		
		// Determine radius based on some constants and the user input. There's a special case
		// where result == 0: in this case, radius = HUGE_RADIUS
		if(result == 0) {
			// Squaring 0 would divide by zero. HUGE_RADIUS is also the cap that getRadius applies,
			// so the round trip stays consistent.
			radius = Measurement.HUGE_RADIUS;
		} else {
			// Example: result 0.5 gives 200 * 0.5 = 100 and 156300 / 100^2 + 3.9 = 19.53, and
			// getVolume turns 19.53 back into sqrt(156300 / 15.63) = 100 ml. A negative result
			// gives the same radius as its positive counterpart.
			radius = (float) (Measurement.CALIB_A / Math.pow(Measurement.ML_PER_BAG * result, 2) +
					Measurement.CALIB_B);
		}
		
		// Using the above radius, calculate an adc number
		final float step = Measurement.MIN_RADIUS;
		// This solves the getRadius formula for the measurement m: radius * (lower - m) * upper =
		// (lower - upper) * m * step.
		int adc = Math.round(upper * radius * lower / (upper * radius + (lower - upper) * step));
		
		// Return the adc value
		return adc;
	}
	
	/**
	 * Compute a radius from the measured adc value, plus upper and lower settings.
	 * 
	 * @param upper adc number of highest setting
	 * @param lower adc number of lowest setting
	 * @param measurement adc number of measurement
	 * @param leMeasurement whether the measurement is an LE measurement
	 * @return radius
	 */
	private static float getRadius(int upper, int lower, int measurement, boolean leMeasurement) {
		final float huge = Measurement.HUGE_RADIUS;
		// LE readings shift upper by -30 and leave lower unchanged, while getAdcFromFraction
		// always applies the non-LE pair of +65 and -25.
		if(leMeasurement) {
			upper += UPPER_ADJUSTMENT_BLE;
			lower += LOWER_ADJUSTMENT_BLE;
		} else {			
			upper += UPPER_ADJUSTMENT;
			lower += LOWER_ADJUSTMENT;
		}
		final float step = Measurement.MIN_RADIUS;
		
		// A reading equal to lower would divide by zero, and a negative ratio has no valid radius,
		// so both map to HUGE_RADIUS. Otherwise the radius is clamped to 5..1,000,000. (lower -
		// upper) * measurement is computed as an int product before step makes it a float.
		if(measurement == lower ||
				(float) measurement * (lower - upper) / ((lower - measurement) * upper) < 0)
			return huge;
		else
			return Math.min(huge, Math.max(step, (lower - upper) * measurement * step / ((lower - measurement) * upper)));
	}
	

	/**
	 * New measurement constructor
	 * @param id ID of measurement
	 * @param upper upper ADC value
	 * @param lower lower ADC value
	 * @param measurement ADC value
	 * @param battery Battery level
	 * @param time Time measurement was taken in ms
	 * @param deviceId ID of the device
	 * @param isLeMeasurement Whether or not the measurement is an LE measurement
	 * @param xAccel Acceleration in the X direction
	 * @param yAccel Acceleration in the Y direction
	 * @param zAccel Acceleration in the Z direction
	 * @param adjustedVolume Volume already adjusted for air
	 * @param adjustedForAir Whether or not the values have been adjusted for air
	 */
	public Measurement(int id, int upper, int lower, int measurement, int battery, long time, int deviceId, boolean isLeMeasurement, int xAccel, int yAccel, int zAccel, float adjustedVolume, boolean adjustedForAir) {
		mId = id;
		// The radius is fixed here, and isLeMeasurement picks which ADC adjustments are used.
		mRadius = getRadius(upper, lower, measurement, isLeMeasurement);	
		mBattery = battery;
		mTime = time;
		mDeviceId = deviceId;
		mIsLeMeasurement = isLeMeasurement;
		mXAccel = xAccel;
		mYAccel = yAccel;
		mZAccel = zAccel;
		mAdjustedVolume = adjustedVolume;
		mAdjustedForAir = adjustedForAir;
	}
	
	/**
	 * Returns the battery level of the measurement.
	 * 
	 * @return the battery level
	 */
	public int getBattery() {
		return mBattery;
	}
	
	public int getDeviceId() {
		return mDeviceId;
	}
	
	/**
	 * Returns the ID of the measurement.
	 * 
	 * @return the ID of the measurement
	 */
	public int getId() {
		return mId;
	}
	
	/**
	 * Returns the computed radius of the measurement.
	 * 
	 * @return the computed radius
	 */
	public float getRadius() {
		return mRadius;
	}

	
	/**
	 * Returns the result as a fraction, clamped from 0 to 1.
	 * 
	 * @return the result as a fraction
	 */
	public float getResult() {
		// Example: a volume of 100 ml gives 0.5. getVolume returns an adjusted-for-air volume
		// without clamping, so this clamp is its only bound.
		return Math.min(1f, Math.max(0f, getVolume() / ML_PER_BAG));
	}
	
	/**
	 * Returns the time of the measurement.
	 * 
	 * @return the time of the measurement
	 */
	public long getTime() {
		return mTime;
	}

	/**
	 * Returns the volume of the measurement.
	 * 
	 * @return the volume of the measurement
	 */
	public float getVolume() {
		float volume = 0f;
		final float cA = CALIB_A;
		final float cB = CALIB_B;
		// A MIN_RADIUS of 5 keeps mRadius - cB at 1.1 or more, so the root is real. Radius 5 gives
		// sqrt(156300 / 1.1), about 377, which is clamped to 200, and HUGE_RADIUS gives about 0.4
		// ml.
		if(!mIsLeMeasurement) {
			// Calculate the volume using the original radius based formula
			volume = (float) Math.min(ML_PER_BAG, Math.max(0, Math.pow(cA / (mRadius - cB), 1 / 2F)));
		} else {
			// The precomputed volume is returned as stored, with no clamping to 0..ML_PER_BAG.
			if(!mAdjustedForAir) {
				// Calculate the norm of the acceleration vector and volumes associated with each
				// [X, Y, Z] acceleration component.
				// Weight each volume by the share of its acceleration component and sum all
				// products to get the total volume.
				final int normSquare = (mXAccel * mXAccel) + (mYAccel * mYAccel) + (mZAccel * mZAccel);
	
				// The three weights sum to 1. Example: acceleration (3, 0, 4) gives a normSquare
				// of 25 and weights of 0.36, 0 and 0.64.
				final float xImp = (float) mXAccel * mXAccel / normSquare;
				final float yImp = (float) mYAccel * mYAccel / normSquare;
				final float zImp = (float) mZAccel * mZAccel / normSquare;
				
				float volumeX = 0.0f;
				float volumeY = 0.0f;
				float volumeZ = 0.0f;
				
				// Only a scaled radius above CALIB_B gives a positive denominator. At or below it,
				// the bag is treated as full.
				if(mRadius * (CALIB_BLE_D + (mRadius * mRadius * CALIB_BLE_C)) > CALIB_B)
					volumeX = (float) Math.min(ML_PER_BAG, Math.max(0, Math.pow(Math.abs(cA / (mRadius * (CALIB_BLE_D + (mRadius * mRadius * CALIB_BLE_C)) - cB)), 1 / 2F)));
				else
					volumeX = ML_PER_BAG;
				
				if(mRadius * (CALIB_BLE_D_Y + (mRadius * mRadius * CALIB_BLE_C_Y)) > CALIB_B_Y)
					volumeY = (float) Math.min(ML_PER_BAG, Math.max(0, Math.pow(Math.abs(CALIB_A_Y / (mRadius * (CALIB_BLE_D_Y + (mRadius * mRadius * CALIB_BLE_C_Y)) - CALIB_B_Y)), 1 / 2F)));
				else
					volumeY = ML_PER_BAG;
				
				if(mRadius * (CALIB_BLE_D_Z + (mRadius * mRadius * CALIB_BLE_C_Z)) > CALIB_B_Z)
					volumeZ = (float) Math.min(ML_PER_BAG, Math.max(0, Math.pow(Math.abs(CALIB_A_Z / (mRadius * (CALIB_BLE_D_Z + (mRadius * mRadius * CALIB_BLE_C_Z)) - CALIB_B_Z)), 1 / 2F)));
				else
					volumeZ = ML_PER_BAG;
				
				// The final clamp keeps the weighted sum within 0..ML_PER_BAG.
				volume = Math.min(ML_PER_BAG, Math.max(0, (xImp * volumeX) + (yImp * volumeY) + (zImp * volumeZ)));
			} else
				volume = mAdjustedVolume;
		}
			
		return volume;
	}
	
	/**
	 * Gets whether or not the measurement was an LE measurement
	 * @return Whether or not the measurement was an LE measurement
	 */
	public boolean isLeMeasurement() {
		return mIsLeMeasurement;
	}
}
