package com.alterix.monitor_ble;

import android.support.v4.app.Fragment;

/**
 * Terms of use screen. ConnectionFragment opens the terms as a web page, so this has no content.
 */
public final class TermsFragment extends Fragment {
}
