/*
 * Hosts the three main pages in a ViewPager and tells the Follow page to recheck the login when
 * the app returns from signing in. The Follow page calls onLoginRequested before leaving for
 * LoginActivity. The next onResume reads and clears that flag, then calls checkLogin on every
 * FollowFragment the fragment manager holds.
 */
package com.LanveDor.StatusVideos.ui.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.LanveDor.StatusVideos.R;
import com.LanveDor.StatusVideos.fragments.FollowFragment;
import com.LanveDor.StatusVideos.fragments.HomeFragment;
import com.LanveDor.StatusVideos.fragments.PopularFragment;

/**
 * The launcher: Home, Popular and Follow as the pages of a ViewPager, Home first.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Page order and count come from this array: index 0 is Home, 1 Popular and 2 Follow, matching
     * getItem.
     */
    private static final int[] PAGE_TITLES = {R.string.home, R.string.popular, R.string.follow};
    private boolean loginRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new HomeFragment();
                }
                // Any position past 1 gives Follow; getCount keeps positions between 0 and 2.
                return position == 1 ? new PopularFragment() : new FollowFragment();
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
    }

    /**
     * Called by the Follow page before it opens LoginActivity; back here, the page checks the
     * login again.
     */
    public void onLoginRequested() {
        loginRequested = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (loginRequested) {
            // Cleared before the loop so that a later resume, such as coming back from another
            // screen, does not check again.
            loginRequested = false;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FollowFragment) {
                    ((FollowFragment) fragment).checkLogin();
                }
            }
        }
    }
}
