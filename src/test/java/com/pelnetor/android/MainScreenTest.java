/*
 * Checks the main screen's drawer and the about screen. After signing in with a profile, the
 * drawer header shows the nickname, each tab item swaps the fragment in main_container, and the
 * other items start their activities. The last tab chosen survives re-creation. shown idles the
 * main looper before reading the fragment, because fragment changes are applied later.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.pelnetor.android.activity.AboutActivity;
import com.pelnetor.android.activity.BindActivity;
import com.pelnetor.android.activity.MainActivity;
import com.pelnetor.android.activity.MyActivity;
import com.pelnetor.android.fragment.MainFragment;
import com.pelnetor.android.fragment.RanktFragment;
import com.pelnetor.android.fragment.SportPlanFragment;
import com.pelnetor.android.fragment.StaticsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void logOut() {
        AVUser.logOut();
    }

    private static Class<?> shown(MainActivity activity) {
        // Idling applies pending fragment transactions; without it, the old fragment would still
        // be found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass();
    }

    @Test
    public void drawerSwitchesTabsAndOpensScreens() throws Exception {
        Host.signInWithProfile("Mia", 1, 160, 50);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The header's nickname comes from the profile just saved, here Mia.
        assertEquals("Mia", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvNickName)).getText().toString());
        // With no item chosen yet, the dashboard fragment is shown.
        assertEquals(MainFragment.class, shown(activity));
        Menu menu = nav.getMenu();
        int[] tabs = {R.id.nav_discover, R.id.nav_history, R.id.nav_index, R.id.nav_plan};
        Class<?>[] fragments = {RanktFragment.class, StaticsFragment.class, MainFragment.class, SportPlanFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // performIdentifierAction goes through the menu to the NavigationView's listener,
            // unlike Host.main, which calls the activity directly.
            menu.performIdentifierAction(tabs[i], 0);
            assertEquals(fragments[i], shown(activity));
        }
        int[] items = {R.id.nav_goal, R.id.nav_my, R.id.nav_send};
        Class<?>[] activities = {BindActivity.class, MyActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            // Each item starts one activity, and getNextStartedActivity consumes it, so the next
            // item's check sees only its own start.
            assertEquals(activities[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The plans tab, the last one chosen, survives a re-creation.
        controller.recreate();
        assertEquals(SportPlanFragment.class, shown(controller.get()));
    }

    @Test
    public void aboutShowsTheVersionName() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    }
}
