package com.alterix.monitor_ble.bluetooth_le;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.PowerManager;

import com.alterix.monitor_ble.DBHelper;

import java.util.List;

/**
 * Connects each scan result's device using a new RecurringGattCallback. Batch results are
 * ignored; a result or a scan failure releases the wake lock taken at construction.
 */
public class EHOIRecurringGattCallback extends ScanCallback {
/**
 * Same string as EHOIInitialGattCallback.ACTION_LE_PAIR_FAIL, so one intent filter receives both.
 */
public static final String ACTION_LE_PAIR_FAIL =
		"com.alterix.monitor.bluetooth_le.InitialGattCallback.action.LE_PAIR_FAIL";
	
	private final DBHelper mDb;
	private final Context mContext;
	private static final String TAG = "RecurringGattCallback";
	
	/**
	 * A wake lock separate from the service's own, shared by all instances of this class.
	 */
	private static volatile PowerManager.WakeLock lockStatic = null;

	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
    	if (lockStatic == null) {
    		PowerManager mgr =
    				(PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    		lockStatic.setReferenceCounted(true);
    	}
    	return lockStatic;
    }

	public EHOIRecurringGattCallback(Context context) {
		mDb = DBHelper.getInstance(context);
		mContext = context;
		
		PowerManager.WakeLock lock = EHOIRecurringGattCallback.getWakeLock(mContext.getApplicationContext());
		// Acquired only when not already held, so extra instances add no count and a single
		// release frees it.
		if (!lock.isHeld()) lock.acquire();
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
	}
	@Override
	public void onScanFailed(int errorCode) {
		// No result will come, so the lock taken at construction is released.
		PowerManager.WakeLock lock = EHOIRecurringGattCallback.getWakeLock(mContext.getApplicationContext());
		if (lock.isHeld()) lock.release();
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		if(result.getDevice() == null) return;
		// A new RecurringGattCallback is created for each result, with autoConnect set to true.
		result.getDevice().connectGatt( mContext, true, new RecurringGattCallback(mContext));
		// The RecurringGattCallback holds its own lock for the connection, so this one is released.
		PowerManager.WakeLock lock = EHOIRecurringGattCallback.getWakeLock(mContext.getApplicationContext());
		if (lock.isHeld()) lock.release();
	}
}
