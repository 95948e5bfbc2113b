/*
 * Shows three list pages in a swiping pager, with action-bar tabs that follow the pager both ways:
 * choosing a tab moves the pager, and a swipe selects the matching tab. The three page views are
 * built once and kept in mPages, and the adapter only adds and removes those same views. The ad
 * banner is hidden at start when the remove-ads item is owned, and the remove-ads menu entry is
 * shown only while the banner is visible. Each page is refreshed once at the end of onCreate, and
 * the refresh menu item later reloads only the page on screen.
 */
package net.welvitro.batchuninstaller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.vending.billing.InAppBilling;

import net.welvitro.batchuninstaller.views.ApksListView;
import net.welvitro.batchuninstaller.views.AppsListView;
import net.welvitro.batchuninstaller.views.InstallerPage;
import net.welvitro.batchuninstaller.views.SystemAppsListView;

/**
 * Holds the three pages in a ViewPager, with action-bar tabs kept in step with it, and the ad
 * banner until ad removal is bought.
 */
public class MainActivity extends Activity implements ActionBar.TabListener {
    /**
     * Used both for the ownership check at start and for the purchase from the menu, so both must
     * name the same item.
     */
    private static final String SKU_REMOVE_ADS = "remove_ads";

    private ViewPager mViewPager;

    private View mAdView;

    /**
     * Index in this array is the tab position and the pager position, so its order must match the
     * tab titles' order.
     */
    private View[] mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, since Android refuses
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);

        mAdView = findViewById(R.id.adView);
        // Ownership is read only here, at creation; a purchase made later hides the banner in
        // onOptionsItemSelected instead.
        if (InAppBilling.isOwned(SKU_REMOVE_ADS)) {
            mAdView.setVisibility(View.GONE);
        }

        // The pages cast getContext() to Activity, so they are built with this activity
        mPages = new View[] {new AppsListView(this), new SystemAppsListView(this),
                new ApksListView(this)};

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem hands back the page view itself as its key, so identity is the
                // whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view object is added each time, so a page keeps its rows and state
                // after the pager drops it and brings it back.
                container.addView(mPages[position]);
                return mPages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view from the container leaves it in mPages for reuse.
                container.removeView((View) object);
            }
        });

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Tab i selects page i in onTabSelected, so these titles must stay in the order of mPages.
        for (int title : new int[] {R.string.tab_apps, R.string.tab_system_apps,
                R.string.tab_install}) {
            // The listener is set before addTab, so the first tab added, which the action bar
            // selects at once, already moves the pager.
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
        }
        // A swipe selects the matching tab; that tab's selection calls setCurrentItem on the page
        // already shown, which raises no new page selection, so the round trip ends there.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // All three pages load at start, not only the one on screen; each page must implement
        // InstallerPage or this cast throws ClassCastException.
        for (View page : mPages) {
            ((InstallerPage) page).refresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the banner, not ownership, so after a purchase hides the banner this
        // item hides too on the next prepare.
        menu.findItem(R.id.menu_remove_ads).setVisible(mAdView.getVisibility() == View.VISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                ((InstallerPage) mPages[mViewPager.getCurrentItem()]).refresh();
                result = true;
                break;

            case R.id.menu_remove_ads:
                // purchase answers whether the item is paid; when it is not, the banner and menu
                // stay as they are, yet the click still counts as handled.
                if (InAppBilling.purchase(SKU_REMOVE_ADS)) {
                    mAdView.setVisibility(View.GONE);
                    // Makes the menu be prepared again so onPrepareOptionsMenu hides the
                    // remove-ads entry now that the banner is gone.
                    invalidateOptionsMenu();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab position equals page index because the tabs and mPages share one order.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
