/*
 * Checks the main screen as it first opens: the pager behind R.id.container has four tabs titled
 * Status, Alarms, Graph and Connect, selecting the graph tab puts a GraphFragment under the
 * pager's fragment tag, and the options menu holds the settings, about and help items.
 */
package com.alterix.monitor_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.Menu;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void opensWithFourTabsAndTheGraphPageUnderItsTag() {
        MainActivity main = startApp();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = { "Status", "Alarms", "Graph", "Connect" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
        }

        pager.setCurrentItem(SeresApplication.GRAPH_TAB_POS);
        // idle() runs before the lookup, so the work posted by the page change has been done and
        // the page's fragment exists.
        idle();
        // The tag follows the support FragmentPagerAdapter's naming, android:switcher:<pager
        // id>:<item id>, where the item id defaults to the position; a position of 2 would give
        // android:switcher:<container id>:2.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container
                + ":" + SeresApplication.GRAPH_TAB_POS) instanceof GraphFragment);

        Menu menu = shadowOf(main).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_settings));
        assertNotNull(menu.findItem(R.id.menu_about));
        assertNotNull(menu.findItem(R.id.menu_help));
    }
}
