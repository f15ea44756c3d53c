/*
 * Checks MainActivity's tabs and share menu: after Host.start and full setup the pager has three
 * titled pages with the middle one selected, and the share item queues a ShareActivity start. The
 * started activity is only read from the queue, not created.
 */
package com.ralrotro.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.ralrotro.vpn.Activity.MainActivity;
import com.ralrotro.vpn.Activity.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @Test
    public void startShowsThreeTabsWithVpnSelectedAndShareOpensShareActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(3, tabs.getTabCount());
        // Index 1 is the VPN page, the middle of the three.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(activity.getString(R.string.tab_account), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.tab_vpn), pager.getAdapter().getPageTitle(1));
        assertEquals(activity.getString(R.string.tab_settings), pager.getAdapter().getPageTitle(2));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(ShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Running the lifecycle to destroy releases the activity before the next test.
        controller.pause().stop().destroy();
    }
}
