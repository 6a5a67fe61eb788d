package com.alterix.monitor_ble;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the alarms, devices and measurements tables in one SQLite file. Every write broadcasts one
 * of the ACTION_* intents so that listeners can reload.
 */
public final class DBHelper extends SQLiteOpenHelper {

	/** Action for when alarms are changed. */
	public static final String ACTION_ALARMS_CHANGE =
			"com.alterix.monitor.DBHelper.action.ALARMS_CHANGE";
	
	/** Action for when devices are changed. */
	public static final String ACTION_DEVICE_CHANGE =
			"com.alterix.monitor.DBHelper.action.DEVICE_CHANGE";
	
	/** Action for when measurements are changed. */
	public static final String ACTION_MEASUR_CHANGE =
			"com.alterix.monitor.DBHelper.action.MEASUR_CHANGE";
	
	/** Ringtone key. */
	private static final String AL_KEY_RT = "ringtone";
	
	/** Volume key. */
	private static final String AL_KEY_VOL = "volume";
	
	/** Level key. */
	private static final String AL_KEY_LEVEL = "level";
	
	/** On/off key. */
	private static final String AL_KEY_NOTIFY = "notify";
	
	/** Items stored in alarms. */
	private static final String AL_TABLE_NAME = "alarms";
	
	/** Table creation string. */
	private static final String AL_TABLE_CREATE =
			"CREATE TABLE " + AL_TABLE_NAME + " ("
			+ AL_KEY_LEVEL + " INTEGER PRIMARY KEY,"
			+ AL_KEY_RT + " TEXT,"
			+ AL_KEY_VOL + " INTEGER,"
			+ AL_KEY_NOTIFY + " INTEGER"
			+ ");";
	
	/** Name key. */
	private static final String DEV_KEY_NAME = "name";
	
	/** Address key. */
	private static final String DEV_KEY_ADDR = "address";
	
	/** Paired key. */
	private static final String DEV_KEY_PAIR = "paired";
	
	/** Paired at time key. */
	private static final String DEV_KEY_PAIRED_AT = "paired_at";
	
	/** Version key. */
	private static final String DEV_KEY_VERSION = "version";
	
	/** Upper bound */
	private static final String DEV_KEY_UPPER = "upper";
	
	/** Lower bound */
	private static final String DEV_KEY_LOWER = "lower";
	private static final String DEV_KEY_LOWENERGY = "lowenergy";
	
	/** Items stored in devices. */
	private static final String DEV_TABLE_NAME = "devices";
	
	/** Table creation string. */
	private static final String DEV_TABLE_CREATE =
			"CREATE TABLE " + DEV_TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
			+ DEV_KEY_NAME + " TEXT,"
			+ DEV_KEY_ADDR + " TEXT,"
			+ DEV_KEY_VERSION + " INTEGER,"
			+ DEV_KEY_UPPER + " INTEGER,"
			+ DEV_KEY_LOWER + " INTEGER,"
			+ DEV_KEY_PAIR + " INTEGER,"
			+ DEV_KEY_PAIRED_AT + " INTEGER,"
			+ DEV_KEY_LOWENERGY + " INTEGER"
			+ ");";
	
	/** The database name. */
	private static final String DATABASE_NAME = "SeresHealth.db";
	
	/** The database version. */
	private static final int DATABASE_VERSION = 5;
	
	/** Result key. */
	private static final String MEAS_KEY_RESULT = "result";
	
	/** Battery level key. */
	private static final String MEAS_KEY_BATT = "battery";
	
	/** Time key. */
	private static final String MEAS_KEY_TIME = "time";
	
	/** Device key. */
	private static final String MEAS_KEY_DEV = "device_id";
	
	/** X accel key. */
	private static final String MEAS_KEY_XACC = "xaccel";
	
	/** Y accel key. */
	private static final String MEAS_KEY_YACC = "yaccel";
	
	/** Z accel key. */
	private static final String MEAS_KEY_ZACC = "zaccel";

	/**
	 * A 0/1 flag, set to 1 only by updateMeasurementVolume.
	 */
	private static final String MEAS_KEY_ISMODDED = "manually_adjusted";
	
	private static final String MEAS_KEY_MODVOL = "manual_volume";
	
	/** Items stored in measurements. */
	private static final String MEAS_TABLE_NAME = "measurements";
	
	/** Table creation string. */
	private static final String MEAS_TABLE_CREATE =
			"CREATE TABLE " + MEAS_TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ MEAS_KEY_RESULT + " INTEGER,"
			+ MEAS_KEY_BATT + " INTEGER,"
			+ MEAS_KEY_TIME + " INTEGER,"
			+ MEAS_KEY_DEV + " INTEGER,"
			+ MEAS_KEY_XACC + " INTEGER,"
			+ MEAS_KEY_YACC + " INTEGER,"
			+ MEAS_KEY_ZACC + " INTEGER,"
			+ MEAS_KEY_ISMODDED + " INTEGER,"
			+ MEAS_KEY_MODVOL + " FLOAT"
			+ ");";
	
	/** List of keys in alarms. */
	private static final String[] AL_KEYS = {
		AL_KEY_LEVEL, AL_KEY_RT, AL_KEY_VOL, AL_KEY_NOTIFY
	};
	
	/** List of keys in devices. */
	private static final String[] DEV_KEYS = {
		BaseColumns._ID, DEV_KEY_NAME, DEV_KEY_ADDR,
		DEV_KEY_PAIR, DEV_KEY_PAIRED_AT, DEV_KEY_VERSION,
		DEV_KEY_UPPER, DEV_KEY_LOWER, DEV_KEY_LOWENERGY
	};
	
	/** List of keys in measurements and devices. */
	private static final String[] MD_KEYS = {
		MEAS_TABLE_NAME + "." + BaseColumns._ID,
		MEAS_TABLE_NAME + "." + MEAS_KEY_RESULT,
		MEAS_TABLE_NAME + "." + MEAS_KEY_BATT,
		MEAS_TABLE_NAME + "." + MEAS_KEY_TIME,
		MEAS_TABLE_NAME + "." + MEAS_KEY_DEV,
		MEAS_TABLE_NAME + "." + MEAS_KEY_XACC,
		MEAS_TABLE_NAME + "." + MEAS_KEY_YACC,
		MEAS_TABLE_NAME + "." + MEAS_KEY_ZACC,
		MEAS_TABLE_NAME + "." + MEAS_KEY_ISMODDED,
		MEAS_TABLE_NAME + "." + MEAS_KEY_MODVOL,
		DEV_TABLE_NAME + "." + DEV_KEY_UPPER,
		DEV_TABLE_NAME + "." + DEV_KEY_LOWER,
		DEV_TABLE_NAME + "." + DEV_KEY_LOWENERGY
	};
	
	/** Inner join of measurements and devices. */
	private static final String MD_INNER_J =
			MEAS_TABLE_NAME + " INNER JOIN " + DEV_TABLE_NAME + " ON "
			+ MEAS_TABLE_NAME + "." + MEAS_KEY_DEV + "=" + DEV_TABLE_NAME + "." + BaseColumns._ID;
	
	/** Singleton instance. */
	private static DBHelper mInstance = null;

	/**
	 * Get a shared database helper.
	 * @param context the context in use
	 * @return a database helper
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null) {
			// The application context is kept so the shared instance does not hold on to an
			// Activity. The method is synchronized so only one instance is created.
			mInstance = new DBHelper(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/** The context in use. */
	private final Context mContext;
	
	/**
	 * Instantiates a new database helper.
	 * @param context the context to use
	 */
	private DBHelper(Context context) {
		// Raising DATABASE_VERSION makes onUpgrade run with the stored version as oldVersion.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Add or replace an alarm in the database.
	 * @param alarm the alarm to add
	 */
	public void addAlarm(Alarm alarm) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(AL_KEY_LEVEL, alarm.getLevel());
		values.put(AL_KEY_VOL, alarm.getVolume());
		values.put(AL_KEY_RT, alarm.getRingtone());
		values.put(AL_KEY_NOTIFY, alarm.getNotify());
		// Level is the primary key, so replace overwrites an existing alarm with the same level
		// instead of adding a second one.
		db.replace(AL_TABLE_NAME, null, values);
		
		broadcastAlarmChange();
	}
	
	/**
	 * Add a device to the database.
	 * @param device the device to add
	 */
	public void addDevice(Device device) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DEV_KEY_NAME, device.getName());
		values.put(DEV_KEY_ADDR, device.getAddress());
		values.put(DEV_KEY_PAIR, device.isPaired());
		values.put(DEV_KEY_PAIRED_AT, device.getPairingTime());
		values.put(DEV_KEY_VERSION, device.getVersion());
		values.put(DEV_KEY_UPPER, device.getUpperBound());
		values.put(DEV_KEY_LOWER, device.getLowerBound());
		values.put(DEV_KEY_LOWENERGY, device.isLeDevice());
		// This always adds a new row with a fresh _id, even if the address is already stored.
		// Duplicate addresses affect getDeviceFromAddress and isDevicePaired.
		db.insert(DEV_TABLE_NAME, null, values);
		
		broadcastDeviceChange();
	}

	/**
	 * Insert a measurement to the database.
	 * @param result the result to add
	 * @param battery the battery level to add
	 * @param time the time of measurement
	 * @param deviceId the device id to add
	 * @param xAccel the x acceleration
	 * @param yAccel the y acceleration
	 * @param zAccel the z acceleration
	 */
	public void addMeasurement(int result, int battery, long time, int deviceId, int xAccel, int yAccel, int zAccel) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MEAS_KEY_RESULT, result);
		values.put(MEAS_KEY_BATT, battery);
		values.put(MEAS_KEY_TIME, time);
		values.put(MEAS_KEY_DEV, deviceId);
		values.put(MEAS_KEY_XACC, xAccel);
		values.put(MEAS_KEY_YACC, yAccel);
		values.put(MEAS_KEY_ZACC, zAccel);
		// New measurements start as not manually adjusted, with a manual volume of 0.
		values.put(MEAS_KEY_ISMODDED, 0);
		values.put(MEAS_KEY_MODVOL, 0f);
		db.insert(MEAS_TABLE_NAME, null, values);
		
		broadcastMeasurement();
	}
	
	/**
	 * Broadcast an alarm change.
	 */
	private void broadcastAlarmChange() {
		Intent intent = new Intent(ACTION_ALARMS_CHANGE);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Broadcast a device change.
	 */
	private void broadcastDeviceChange() {
		Intent intent = new Intent(ACTION_DEVICE_CHANGE);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast a measurement.
	 */
	private void broadcastMeasurement() {
		Intent intent = new Intent(ACTION_MEASUR_CHANGE);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Update the given alarm.
	 * @param alarm alarm to update
	 * @param oldLevel the previous level
	 */
	public void changeAlarm(Alarm alarm, int oldLevel) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(AL_KEY_LEVEL, alarm.getLevel());
		values.put(AL_KEY_VOL, alarm.getVolume());
		values.put(AL_KEY_RT, alarm.getRingtone());
		values.put(AL_KEY_NOTIFY, alarm.getNotify());
		
		// The row is matched on the old level, so the alarm's level itself can change in this
		// update. Like addAlarm, a move onto a level that another alarm has replaces that alarm.
		String where = AL_KEY_LEVEL + " = ?";
		String[] whereArgs = { Integer.toString(oldLevel) };
		
		db.updateWithOnConflict(AL_TABLE_NAME, values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
		
		broadcastAlarmChange();
	}

	/**
	 * Clear device paired status.
	 */
	public void clearPairings() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		// The boolean is stored as 1 or 0, which is why the WHERE argument is "1".
		values.put(DEV_KEY_PAIR, false);
		
		db.update(DEV_TABLE_NAME, values,
				DEV_KEY_PAIR + " = ?", new String[] { Integer.toString(1) });
		
		broadcastDeviceChange();
	}
	
	/**
	 * Retrieve an alarm from the database.
	 * @param level the level of the alarm to retrieve
	 * @return the alarm, or null if not found
	 */
	public Alarm getAlarm(int level) {
		Alarm alarm = null;
		
		SQLiteDatabase db = getWritableDatabase();
		String orderBy = AL_KEY_LEVEL;
		Cursor cursor = db.query(AL_TABLE_NAME, AL_KEYS,
								AL_KEY_LEVEL + " = ?",
								new String[] { Integer.toString(level) },
								null, null, orderBy);
		
		cursor.moveToFirst();
		// isFirst is false when the cursor is empty, leaving alarm null.
		if (cursor.isFirst()) {
			alarm = new Alarm(cursor.getInt(cursor.getColumnIndex(AL_KEY_LEVEL)),
				cursor.getString(cursor.getColumnIndex(AL_KEY_RT)),
				cursor.getInt(cursor.getColumnIndex(AL_KEY_VOL)),
				cursor.getInt(cursor.getColumnIndex(AL_KEY_NOTIFY)) > 0);
		}
		cursor.close();
		
		return alarm;
	}
	
	/**
	 * Retrieve all alarm levels and settings in the database.
	 * @return the alarms as an array
	 */
	public Alarm[] getAlarms() {
		SQLiteDatabase db = getWritableDatabase();
		String orderBy = AL_KEY_LEVEL;
		Cursor cursor = db.query(AL_TABLE_NAME, AL_KEYS, null, null, null, null, orderBy);
		
		// The array is sized to the row count and filled in ascending level order.
		Alarm[] data = new Alarm[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			data[i++] = new Alarm(cursor.getInt(cursor.getColumnIndex(AL_KEY_LEVEL)),
								cursor.getString(cursor.getColumnIndex(AL_KEY_RT)),
								cursor.getInt(cursor.getColumnIndex(AL_KEY_VOL)),
								cursor.getInt(cursor.getColumnIndex(AL_KEY_NOTIFY)) > 0);
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	/**
	 * Retrieve the last device with the specified address from the database.
	 * @param address the address of the device to find
	 * @return the device, or null if not found
	 */
	public Device getDeviceFromAddress(String address) {
		Device device = null;
		SQLiteDatabase db = getWritableDatabase();
		
		Cursor cursor = db.query(DEV_TABLE_NAME, DEV_KEYS,
								DEV_KEY_ADDR + " = ?",
								new String[] { address }, null, null, null);
		// There is no ORDER BY, so the device returned is whichever matching row the query yields
		// last.
		cursor.moveToLast();
		if (cursor.getCount() != 0) {
			// The Device constructor takes the lower bound before the upper bound. Keep this order
			// when adding columns.
			device = new Device(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
								cursor.getString(cursor.getColumnIndex(DEV_KEY_NAME)),
								cursor.getString(cursor.getColumnIndex(DEV_KEY_ADDR)),
								cursor.getInt(cursor.getColumnIndex(DEV_KEY_PAIR)) > 0,
								cursor.getLong(cursor.getColumnIndex(DEV_KEY_PAIRED_AT)),
								cursor.getInt(cursor.getColumnIndex(DEV_KEY_VERSION)),
								cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWER)),
								cursor.getInt(cursor.getColumnIndex(DEV_KEY_UPPER)),
								cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWENERGY)) > 0);
			cursor.close();
		}
		else {
			cursor.close();
		}
		return device;
	}
	
	/**
	 * Get the last measurement in the database.
	 * @return the last measurement, or null if there isn't any
	 */
	public Measurement getLastMeasurement() {
		// The array always has length 1 here, so this returns meas[0], which is null when no
		// joined measurement exists.
		Measurement[] meas = getLastMeasurements(1);
		if (meas.length == 1) {
			return meas[0];
		}
		return null;
	}
	
	/**
	 * Retrieve the most recently stored measurements in the database.
	 * @param number the number wanted
	 * @return the measurements as an array
	 */
	public Measurement[] getLastMeasurements(int number) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteQueryBuilder qbd = new SQLiteQueryBuilder();
		qbd.setTables(MD_INNER_J);
		String groupBy = null;
		String having = null;
		String orderBy = MEAS_KEY_TIME + " DESC";
		String limit = Integer.toString(number);
		Cursor cursor = qbd.query(db, MD_KEYS, null, null, groupBy, having, orderBy, limit);
		// The array has length number, not the row count. When fewer rows exist, the trailing
		// slots stay null, so callers must check each entry. LIMIT caps the rows, so the index
		// never passes number.
		Measurement[] measurements = new Measurement[number];
		int i = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int result = cursor.getInt(cursor.getColumnIndex(MEAS_KEY_RESULT));
			int minRange = cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWER));
			int maxRange = cursor.getInt(cursor.getColumnIndex(DEV_KEY_UPPER));

			int isModded = cursor.getInt(cursor.getColumnIndex(MEAS_KEY_ISMODDED));
			float modVolume = cursor.getFloat(cursor.getColumnIndex(MEAS_KEY_MODVOL));
			boolean isManuallyModified = false;

			if (isModded != 0)
				isManuallyModified = true;
			else
				isManuallyModified = false;

			// The Measurement constructor takes maxRange before minRange, the reverse of the
			// Device constructor.
			measurements[i++] = new Measurement(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
					maxRange, minRange, result,
					cursor.getInt(cursor.getColumnIndex(MEAS_KEY_BATT)),
					cursor.getLong(cursor.getColumnIndex(MEAS_KEY_TIME)),
					cursor.getInt(cursor.getColumnIndex(MEAS_KEY_DEV)),
					cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWENERGY)) > 0,
					cursor.getInt(cursor.getColumnIndex(MEAS_KEY_XACC)),
					cursor.getInt(cursor.getColumnIndex(MEAS_KEY_YACC)),
					cursor.getInt(cursor.getColumnIndex(MEAS_KEY_ZACC)),
					modVolume, isManuallyModified);
			cursor.moveToNext();
		}
		cursor.close();
		return measurements;
	}
	
	/**
	 * Extract a list of measurements during a given time interval.
	 * @param start time interval start point
	 * @param end time interval end point
	 * @return a list of the measurements extracted
	 */
	public Measurement[] getMeasurements(Date start, Date end) {
		SQLiteDatabase db = getWritableDatabase();
		SQLiteQueryBuilder qbd = new SQLiteQueryBuilder();
		qbd.setTables(MD_INNER_J);
		String groupBy = null;
		String having = null;
		String orderBy = MEAS_KEY_TIME;
		String limit = null;
		// BETWEEN includes both ends. Times are milliseconds since the epoch, matching what
		// addMeasurement stores. Ascending time order is what DataHelper relies on for running
		// totals.
		Cursor cursor = qbd.query(db, MD_KEYS,
								MEAS_KEY_TIME + " BETWEEN ? AND ?",
								new String[] {
										Long.toString(start.getTime()),
										Long.toString(end.getTime())
								},
								groupBy, having, orderBy, limit);
		Measurement[] data = new Measurement[cursor.getCount()];
		int i = 0;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int minRange = cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWER));
			int maxRange = cursor.getInt(cursor.getColumnIndex(DEV_KEY_UPPER));
			int result = cursor.getInt(cursor.getColumnIndex(MEAS_KEY_RESULT));

			int isModded = cursor.getInt(cursor.getColumnIndex(MEAS_KEY_ISMODDED));
			float modVolume = cursor.getFloat(cursor.getColumnIndex(MEAS_KEY_MODVOL));
			boolean isManuallyModified = false;

			if (isModded != 0) {
				isManuallyModified = true;
			}
			else
				isManuallyModified = false;

			data[i++] = new Measurement(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
							maxRange, minRange, result,
							cursor.getInt(cursor.getColumnIndex(MEAS_KEY_BATT)),
							cursor.getLong(cursor.getColumnIndex(MEAS_KEY_TIME)),
							cursor.getInt(cursor.getColumnIndex(MEAS_KEY_DEV)),
							cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWENERGY)) > 0,
							cursor.getInt(cursor.getColumnIndex(MEAS_KEY_XACC)),
							cursor.getInt(cursor.getColumnIndex(MEAS_KEY_YACC)),
							cursor.getInt(cursor.getColumnIndex(MEAS_KEY_ZACC)),
							modVolume,isManuallyModified);
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	/**
	 * Get the paired device from the database.
	 * @return a Device object for the paired device, or null
	 */
	public Device getPairedDevice() {
		Device device = null;
		SQLiteDatabase db = getWritableDatabase();
		
		// The WHERE clause already limits rows to paired = 1, so the first row is returned.
		// setDevicePaired keeps at most one such row.
		Cursor cursor = db.query(DEV_TABLE_NAME, DEV_KEYS, 
								DEV_KEY_PAIR + " = ?", 
								new String[] { Integer.toString(1) },
								null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			device = new Device(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
					cursor.getString(cursor.getColumnIndex(DEV_KEY_NAME)),
					cursor.getString(cursor.getColumnIndex(DEV_KEY_ADDR)),
					cursor.getInt(cursor.getColumnIndex(DEV_KEY_PAIR)) > 0,
					cursor.getLong(cursor.getColumnIndex(DEV_KEY_PAIRED_AT)),
					cursor.getInt(cursor.getColumnIndex(DEV_KEY_VERSION)),
					cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWER)),
					cursor.getInt(cursor.getColumnIndex(DEV_KEY_UPPER)),
					cursor.getInt(cursor.getColumnIndex(DEV_KEY_LOWENERGY)) > 0);
			if (device.isPaired()) {
				cursor.close();
				return device;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Check if a device is paired.
	 * @param address the address of the device to check
	 * @return true if and only if the device is paired
	 */
	public boolean isDevicePaired(String address) {
		SQLiteDatabase db = getWritableDatabase();
		
		Cursor cursor = db.query(DEV_TABLE_NAME, new String[] { DEV_KEY_PAIR },
								DEV_KEY_ADDR + " = ?", new String[] { address },
								null, null, null);
		cursor.moveToFirst();
		// Only a single matching row counts. With two or more rows for the address, this returns
		// false even if one of them is paired.
		if (cursor.getCount() == 1) {
			boolean paired = cursor.getInt(cursor.getColumnIndex(DEV_KEY_PAIR)) > 0;
			cursor.close();
			return paired;
		}
		cursor.close();
		
		return false;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MEAS_TABLE_CREATE);
		db.execSQL(AL_TABLE_CREATE);
		db.execSQL(DEV_TABLE_CREATE);
		EHOILogger.getInstance(mContext).addLineToLogFile("Application opened or created database.");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a database at version 3 keeps its data. The new columns get DEFAULT 0, so old rows
		// read as low-energy false and zero acceleration. Any other old version drops all three
		// tables and recreates them, and every stored alarm, device and measurement is lost.
		switch(oldVersion) {
		case 3:
			db.execSQL("ALTER TABLE " + DEV_TABLE_NAME + " ADD COLUMN " + DEV_KEY_LOWENERGY
					+ " INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE " + MEAS_TABLE_NAME + " ADD COLUMN " + MEAS_KEY_XACC
					+ " INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE " + MEAS_TABLE_NAME + " ADD COLUMN " + MEAS_KEY_YACC
					+ " INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE " + MEAS_TABLE_NAME + " ADD COLUMN " + MEAS_KEY_ZACC
					+ " INTEGER DEFAULT 0;");
			break;
		default:
			db.execSQL("DROP TABLE IF EXISTS " + AL_TABLE_NAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + MEAS_TABLE_NAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + DEV_TABLE_NAME + ";");
			onCreate(db);
			break;
		}
	}
	
	/**
	 * Delete an alarm from the database.
	 * @param alarm alarm to delete
	 */
	public void removeAlarm(Alarm alarm) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(AL_TABLE_NAME, AL_KEY_LEVEL + " = ?",
				new String[] { Integer.toString(alarm.getLevel()) });
		broadcastAlarmChange();
	}

	/**
	 * Set paired status to true.
	 * @param device device to pair
	 */
	public void setDevicePaired(Device device) {
		// Clearing first leaves at most one row with paired = 1, which getPairedDevice relies on.
		// Listeners get two device broadcasts, one from the clear and one from the set.
		clearPairings();
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(DEV_KEY_PAIR, true);
		
		db.update(DEV_TABLE_NAME, values,
				BaseColumns._ID + " = ?", new String[] { Integer.toString(device.getId()) });
		broadcastDeviceChange();
	}

	/**
	 * Checks if the paired device has low battery, judged by how long ago it was paired.
	 * @return true if a device with the paired device's name was paired before the cutoff date
	 */
	public boolean checkPairedDeviceForLowBattery()
	{
		Device device = getPairedDevice();
		if (device != null)
		{
			SQLiteDatabase db = getReadableDatabase();

			String[] tableColumns = { DEV_KEY_PAIRED_AT };
			// Rows are matched by name, not by _id, so any stored device sharing the paired
			// device's name counts.
			String whereClause = "devices.name = ?";
			String orderBy = null;
			String[] queryArgs = { getPairedDevice().getName() };

			Cursor cursor = db
					.query(DEV_TABLE_NAME, tableColumns, whereClause, queryArgs,
							null, null, orderBy);

			// cutoff date: six months before now
			Calendar sixMonthsAgo = Calendar.getInstance();
			sixMonthsAgo.setTimeInMillis(System.currentTimeMillis());
			sixMonthsAgo.add(Calendar.MONTH, -6);

			Date cutoff = sixMonthsAgo.getTime(); // parse to Date obj
			Date dateofEntry = new Date();

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long unixDate = cursor.getLong(0);

				// time is stored in number of milliseconds after January 1, 1970
				dateofEntry.setTime(unixDate);
				// A positive result means the cutoff is later than the pairing time, so the device
				// was paired before it.
				if(cutoff.compareTo(dateofEntry) > 0)
				{
					cursor.close();
					return true; //device was paired before the cutoff date
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return false; //nothing found that was paired before the cutoff date
	}

	/**
	 * Sets the manual volume and the adjusted flag on every measurement whose time equals the
	 * given value exactly. It does nothing when no device is paired. The read-back after the
	 * update only logs the stored values.
	 */
	public void updateMeasurementVolume(long time, float mlEdited)
	{
		Device device = getPairedDevice();
		if (device != null) {
			SQLiteDatabase dbWrite = getWritableDatabase();
			String timeQuery = String.format("measurements.time = \"%d\"", time);

			ContentValues contentValues = new ContentValues();
			contentValues.put(MEAS_KEY_MODVOL, mlEdited);
			contentValues.put(MEAS_KEY_ISMODDED, 1);

			String[] queryArgs = null;

			int count = dbWrite.update(
					MEAS_TABLE_NAME,
					contentValues,
					timeQuery,
					queryArgs
			);

			System.out.format("Cursor updated %d rows.\n", count);

			SQLiteDatabase db = getReadableDatabase();
			String[] tableColumns = { MEAS_KEY_MODVOL };
			String whereClause = String.format("measurements.time = \"%d\"", time);
			String orderBy = null;

			Cursor cursor = db.query(MEAS_TABLE_NAME, tableColumns,
					whereClause, queryArgs,
					null, null, orderBy);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				System.out.format("The measurement at %d after updating is %f.\n", time, cursor.getFloat(0));
				cursor.moveToNext();
			}

			cursor.close();
		}
	}
}
