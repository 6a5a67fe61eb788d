package com.alterix.monitor_ble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.alterix.monitor_ble.webinterface.ConnectionService;

/**
 * The start screen: the tabs of {@link SeresApplication#TAB_TITLES} in a ViewPager, with Help
 * shown over them from the options menu.
 */
public final class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragments show a progress spinner while web requests run.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		setProgressBarIndeterminateVisibility(false);

		ViewPager pager = (ViewPager) findViewById(R.id.container);
		pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_help) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new EHOIHelpFragment())
					.addToBackStack(null)
					.commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Ends the progress spinner once a web request has been answered. */
	public void uiFix() {
		setProgressBarIndeterminateVisibility(false);
	}

	/** Uploads the readings if the last upload is over a day old. */
	public void userHasLoggedIn() {
		startService(new Intent(ConnectionService.ACTION_CHECK_UPLOAD, null, this, ConnectionService.class));
	}

	/** Shows or hides the soft keyboard for the given field. */
	public void toggleSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(v.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
	}

	private final class TabsAdapter extends FragmentPagerAdapter {
		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment page;
			if (position == SeresApplication.STATUS_TAB_POS) {
				page = new StatusFragment();
			} else if (position == SeresApplication.ALARM_TAB_POS) {
				page = new AlarmFragment();
			} else if (position == SeresApplication.GRAPH_TAB_POS) {
				page = new GraphFragment();
			} else {
				page = new ConnectionFragment();
			}
			// Each tab adds the Settings, About and Help menu.
			page.setHasOptionsMenu(true);
			return page;
		}

		@Override
		public int getCount() {
			return SeresApplication.NUM_TABS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(SeresApplication.TAB_TITLES[position]);
		}
	}
}
