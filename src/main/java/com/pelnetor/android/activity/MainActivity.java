/*
 * Hosts a navigation drawer and swaps one fragment at a time into main_container, tracking which
 * of four tabs is shown so the screen can be rebuilt after recreation. onCreate wires the toolbar,
 * drawer toggle and navigation menu, fills the drawer header from locally stored user info, and
 * installs the first tab only on a fresh start. onSaveInstanceState stores mCurrentTab, and
 * onRestoreInstanceState replays switchFragment with it. Drawer items either switch tabs or start
 * another activity, then close the drawer. onResume reloads the avatar and nickname so edits
 * stored while away show on return.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.fragment.MainFragment;
import com.pelnetor.android.fragment.RanktFragment;
import com.pelnetor.android.fragment.SportPlanFragment;
import com.pelnetor.android.fragment.StaticsFragment;
import com.tumblr.remember.Remember;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, MainFragment.Interaction {

    /**
     * Bundle key for mCurrentTab. The TAG_ constants below label each fragment in its replace
     * transaction.
     */
    private static final String SAVED_CURRENT_TAB = "current_tab";
    private static final String TAG_INDEX = "index";
    private static final String TAG_RANK ="rank" ;
    private static final String TAG_PLAN ="plan" ;
    private static final String TAG_STATICS = "statics";

    private SimpleDraweeView mIvAvatar;
    private TextView mTvNickname;
    /**
     * Index 0 to 3 of the shown tab, matching the cases of switchFragment. Only replaceFragment
     * writes it.
     */
    private int mCurrentTab;

    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer,mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Checks the first item so the drawer highlight matches the index fragment installed
        // below.
        navigationView.getMenu().getItem(0).setChecked(true);
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        mTvNickname = (TextView) headerView.findViewById(R.id.tvNickName);
        mIvAvatar = (SimpleDraweeView) headerView.findViewById(R.id.ivAvatar);
        refreshNickName();
        // Skipped on recreation because onRestoreInstanceState installs the saved tab instead.
        if (savedInstanceState == null) {
            replaceFragment(MainFragment.newInstance(), 0,TAG_INDEX);
        }
    }

    private void refreshNickName() {
        mTvNickname.setText(
                Remember.getString(Constant.USERINFO_NICKNAME,
                        getString(R.string.please_set_nickname)));
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 when the key is absent, so a bundle without it falls back to the index
        // tab.
        int tab = savedInstanceState.getInt(SAVED_CURRENT_TAB);
        switchFragment(tab);
    }

    /**
     * Each call builds a fresh fragment instance. A value outside 0 to 3 matches no case, so
     * nothing is replaced and mCurrentTab keeps its old value.
     */
    private void switchFragment(int tab) {
        switch (tab) {
            case 0:
                replaceFragment(MainFragment.newInstance(), 0,TAG_INDEX);
                break;
            case 1:
                replaceFragment(RanktFragment.newInstance(), 1,TAG_RANK);
                break;
            case 2:
                replaceFragment(new SportPlanFragment(), 2,TAG_PLAN);
                break;
            case 3:
                replaceFragment(StaticsFragment.newInstance(), 3,TAG_STATICS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null default means the header keeps its current image when no avatar URL has been
        // stored.
        String avatarUrl = Remember.getString(Constant.USERINFO_AVARTAR,null);
        if (avatarUrl != null) {
            mIvAvatar.setImageURI(Uri.parse(avatarUrl));
        }
        refreshNickName();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // nav_goal, nav_my and nav_send open other activities and leave mCurrentTab unchanged. An
        // id matching no branch only closes the drawer.
        if (id == R.id.nav_index) {
            switchFragment(0);
        } else if (id == R.id.nav_goal) {
            BindActivity.start(this);
        } else if (id == R.id.nav_discover) {
            switchFragment(1);
        } else if (id == R.id.nav_plan) {
            switchFragment(2);
        } else if (id == R.id.nav_my) {
            MyActivity.start(this);
        } else if (id == R.id.nav_send) {
            AboutActivity.start(this);
        } else if(id == R.id.nav_history) {
            switchFragment(3);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected in the navigation menu.
        return true;
    }

    /**
     * replace removes whatever fragment sits in main_container. commit is asynchronous, but
     * mCurrentTab changes at once, so a save right after a switch records the new tab.
     */
    private void replaceFragment(Fragment fragment, int tab,String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment,tag).commit();
        this.mCurrentTab = tab;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onRestoreInstanceState to rebuild the same tab.
        outState.putInt(SAVED_CURRENT_TAB,mCurrentTab);
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }


}
