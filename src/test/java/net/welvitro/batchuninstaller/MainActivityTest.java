/*
 * Drives MainActivity on the test device: the tabs, pager and ad banner after start, tabs and
 * pager following each other both ways, the refresh item reloading the page on screen only when
 * chosen, and remove-ads changing nothing until the item is owned. Ownership lives in a static
 * set, so unpay clears it after each test to keep a purchase from carrying into later ones.
 */
package net.welvitro.batchuninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ActionMenuView;
import android.widget.ListView;

import com.android.vending.billing.InAppBilling;

import net.welvitro.batchuninstaller.views.ApksListView;
import net.welvitro.batchuninstaller.views.AppsListView;
import net.welvitro.batchuninstaller.views.SystemAppsListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own paused executor for the
     * pages' AsyncTasks.
     */
    private final TestDevice mDevice = new TestDevice();

    @After
    public void unpay() {
        InAppBilling.setOwned("remove_ads", false);
    }

    private static String rowTitle(ListView page, int row) {
        return TestDevice.rowText(page, row, R.id.title_tv);
    }

    @Test
    public void startShowsThreeTabsAndPagesEachLoaded() throws Exception {
        TestDevice.installApp("com.example.notes", "Notes", false, null);
        TestDevice.installApp("com.android.clock", "Clock", true, "/system/app/Clock.apk");
        TestDevice.putFile("Download/notes.apk", 10);

        final MainActivity activity = mDevice.start();
        final ActionBar actionBar = activity.getActionBar();
        final ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals(3, actionBar.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Apps", actionBar.getTabAt(0).getText());
        assertEquals("System apps", actionBar.getTabAt(1).getText());
        assertEquals("Install", actionBar.getTabAt(2).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // showPage selects the tab first, so each assertion also proves that tab brought its page
        // on screen.
        assertEquals("Notes", rowTitle(mDevice.showPage(activity, 0, AppsListView.class), 0));
        assertEquals("Clock", rowTitle(mDevice.showPage(activity, 1, SystemAppsListView.class), 0));
        // The pager followed the tab choice to page 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("notes.apk", rowTitle(mDevice.showPage(activity, 2, ApksListView.class), 0));
        assertEquals(2, pager.getCurrentItem());

        // The other direction: moving the pager selects the matching tab.
        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void refreshReloadsThePageOnScreen() {
        final MainActivity activity = mDevice.start();
        final AppsListView page = mDevice.showPage(activity, 0, AppsListView.class);
        // Installed after the page loaded; running the queued work shows the page does not notice
        // by itself and still has 0 rows.
        TestDevice.installApp("com.example.late", "Late", false, null);
        mDevice.runTasks();
        assertEquals(0, page.getAdapter().getCount());

        // Clicking the refresh item's view goes through onOptionsItemSelected, which reloads page
        // 0 because it is the one on screen.
        activity.findViewById(R.id.menu_refresh).performClick();
        mDevice.runTasks();
        assertEquals("Late", rowTitle(page, 0));
    }

    /**
     * The options menu as the action bar holds it.
     */
    private static Menu optionsMenu(MainActivity activity) {
        // The refresh item's view sits in the action bar's ActionMenuView, whose menu also holds
        // the remove-ads item even when that item is not shown as a button.
        return ((ActionMenuView) activity.findViewById(R.id.menu_refresh).getParent()).getMenu();
    }

    @Test
    public void removeAdsNeedsPayment() {
        MainActivity activity = mDevice.start();
        final View adView = activity.findViewById(R.id.adView);
        // Unowned, the purchase answers unpaid, yet the item is still handled, so the call returns
        // true while the banner and menu entry stay.
        assertTrue(optionsMenu(activity).performIdentifierAction(R.id.menu_remove_ads, 0));
        mDevice.runTasks();
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(optionsMenu(activity).findItem(R.id.menu_remove_ads).isVisible());

        // Marks the item paid, so the next purchase answers true.
        InAppBilling.setOwned("remove_ads", true);
        optionsMenu(activity).performIdentifierAction(R.id.menu_remove_ads, 0);
        mDevice.runTasks();
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(optionsMenu(activity).findItem(R.id.menu_remove_ads).isVisible());

        // A new activity reads ownership in onCreate, so its banner starts hidden.
        activity = mDevice.start();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
