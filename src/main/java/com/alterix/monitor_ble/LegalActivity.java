package com.alterix.monitor_ble;

import android.app.Activity;
import android.os.Bundle;

/**
 * This final class creates an Activity which allows the user to view the legal documents for the
 * app
 */
public final class LegalActivity extends Activity {

    /**
     * Initializes the static resource view for this Activity
     *
     * @param savedInstanceState The Android resource bundle to save/restore the state of the
     *                           Activity
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout is static, so nothing is read from savedInstanceState beyond what Activity
        // restores on its own.
        setContentView(R.layout.activity_legal);
	}
}
