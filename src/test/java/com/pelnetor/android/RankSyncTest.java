/*
 * Robolectric tests of the ranking list and of the pull-to-refresh sync on the main activity.
 * cloudRow saves a SportData row straight to the cloud for a given user, date key, step count and
 * hourly detail string. Local rows go into Realm through SportData.saveDb, under whichever user is
 * signed in at that moment. Readiness is awaited through conditions given to Host.idleUntil: the
 * rank in the You row for waitForRank, or a snackbar plus a stored sync time.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.pelnetor.android.activity.MainActivity;
import com.pelnetor.android.fragment.RanktFragment;
import com.pelnetor.android.pojo.SportData;
import com.pelnetor.android.utils.TimeUtils;
import com.tumblr.remember.Remember;

import in.srain.cube.views.ptr.PtrFrameLayout;

import io.realm.Realm;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankSyncTest {
    /**
     * The support library's id for a Snackbar's text view, used to find the snackbar the sync
     * shows.
     */
    private static final int SNACK = android.support.design.R.id.snackbar_text;

    @After
    public void logOut() {
        AVUser.logOut();
    }

    private static AVObject cloudRow(AVUser user, int date, int steps, String detail) throws Exception {
        AVObject row = new AVObject("SportData");
        row.put("user", user);
        row.put("date", date);
        row.put("steps", steps);
        row.put("stepsDetail", detail);
        row.save();
        return row;
    }

    @Test
    public void rankingListsTodayInStepOrder() throws Exception {
        int today = TimeUtils.getDateKey(Calendar.getInstance());
        for (int i = 1; i <= 3; i++) {
            // ranker1 to ranker3 get 3, 2 and 1 million steps today, so their expected order is 1,
            // 2, 3.
            cloudRow(Host.signInWithProfile("ranker" + i, 0, 170, 60), today, (4 - i) * 1000000, "[1]");
        }
        // Signed up without a row; it gets one later to push me down a place.
        AVUser late = Host.signInWithProfile("ranker4", 0, 170, 60);
        Host.signInWithProfile("me", 1, 160, 50);
        Realm realm = Realm.getDefaultInstance();
        // My 1,500,000 steps today are saved only in Realm, yet the ranking must list them in the
        // row named You.
        SportData.saveDb(realm, Calendar.getInstance(), new int[24], 1500000);
        realm.close();
        MainActivity activity = Host.main(R.id.nav_discover).get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvRank);
        // 1.5 million is below ranker1 and ranker2 and above ranker3, so my rank is 3.
        waitForRank(rv, "3");
        // Child 1 is taken as the top-ranked row, whose steps are the maximum the progress bars
        // are scaled to.
        int max = Integer.parseInt(Host.text(rv.getChildAt(1), R.id.tvSteps));
        int last = 0;
        for (int i = 1; i <= 3; i++) {
            View row = Host.row(rv, R.id.tvNickName, "ranker" + i);
            assertTrue(rv.indexOfChild(row) > last);
            last = rv.indexOfChild(row);
            assertEquals(String.valueOf((4 - i) * 1000000), Host.text(row, R.id.tvSteps));
            // Progress is steps × 100 / max in whole numbers: ranker2 gives 200,000,000 /
            // 3,000,000 = 66, and the largest product, 300,000,000, stays within int range.
            assertEquals((4 - i) * 100000000 / max, ((ProgressBar) row.findViewById(R.id.pbSteps)).getProgress());
        }
        assertEquals("1500000", Host.text(Host.row(rv, R.id.tvNickName, "You"), R.id.tvSteps));
        // One more user above me, then a pull on the list.
        cloudRow(late, today, 2500000, "[1]");
        ((RanktFragment) activity.getSupportFragmentManager().findFragmentByTag("rank")).onRefresh();
        // ranker4 now has 2.5 million today, so after the refresh my rank moves from 3 to 4.
        waitForRank(rv, "4");
    }

    private static void waitForRank(final RecyclerView rv, final String rank) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View header = Host.row(rv, R.id.tvNickName, "You");
                // Both must hold: ranker3 is listed, so the list has loaded, and the rank text in
                // the You row equals rank.
                return Host.row(rv, R.id.tvNickName, "ranker3") != null && rank.equals(Host.text(header, R.id.tvRank));
            }
        });
    }

    @Test
    public void pullSyncsBothWays() throws Exception {
        Calendar now = Calendar.getInstance();
        int today = TimeUtils.getDateKey(now);
        Calendar before = (Calendar) now.clone();
        before.add(Calendar.DATE, -3);
        // Another account on this phone has its own row of that day.
        AVUser other = Host.signInWithProfile("other", 1, 160, 50);
        Realm realm = Realm.getDefaultInstance();
        // Another account's local row from three days back, saved while that account was signed
        // in; my sync must leave it alone.
        SportData.saveDb(realm, before, new int[24], 777);
        AVUser me = Host.signInWithProfile("syncer", 0, 170, 60);
        int[] hours = new int[24];
        hours[9] = 1234;
        // Today's row for me: 1234 steps, all in hour 9, local only before the sync.
        SportData.saveDb(realm, now, hours, 1234);
        // My cloud row for three days back, 555 steps, which the sync must pull down.
        cloudRow(me, today - 3, 555, "[555]");
        final MainActivity activity = Host.main(R.id.nav_index).get();
        PtrFrameLayout ptr = (PtrFrameLayout) activity.findViewById(R.id.store_house_ptr_frame);
        // The header's scroll animation posts itself until the clock moves, which the paused
        // looper moves only between tasks: here it takes no time.
        ptr.setDurationToCloseHeader(0);
        ptr.setDurationToClose(0);
        // Starts the pull as the user's gesture would.
        ptr.autoRefresh();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the snackbar is shown and a last sync time has been stored.
                return activity.findViewById(SNACK) != null && Remember.getLong("last_sync_sport_data_time", 0) > 0;
            }
        });
        assertEquals("Synced", Host.text(activity.getWindow().getDecorView(), SNACK));
        AVObject up = new AVQuery<>("SportData").whereEqualTo("user", me).whereEqualTo("date", today).getFirst();
        // Upload: today's local row is in the cloud with its steps and the same detail string, and
        // it is no longer marked local.
        assertEquals(1234, up.getInt("steps"));
        assertEquals(SportData.getFromDb(realm, now).getSportdetail(), up.getString("stepsDetail"));
        assertFalse(SportData.getFromDb(realm, now).isLocal());
        // Download: the cloud row from three days back is now a Realm row of this user.
        SportData old = realm.where(SportData.class).equalTo("user", me.getObjectId()).equalTo("date", today - 3).findFirst();
        assertEquals(555, old.getSteps());
        // The other account's row of the same date keeps its 777 steps, so local rows are told
        // apart by user as well as by date.
        assertEquals(777, realm.where(SportData.class).equalTo("user", other.getObjectId())
                .equalTo("date", today - 3).findFirst().getSteps());
        realm.close();
    }
}
