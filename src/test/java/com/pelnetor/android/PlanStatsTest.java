/*
 * Robolectric tests of the sport-plan and history screens of the main activity. Each test signs in
 * a fresh user through Host and drives real views: buttons, time pickers, the plan list and the
 * bar chart. It then checks both what the screen shows and what landed in the cloud SportPlan
 * table or the local Realm store. Asynchronous loads are awaited by handing a condition to
 * Host.idleUntil, such as a row count through waitForRows or the chart having data. The @After
 * hook logs the user out so each test starts signed out.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.pelnetor.android.activity.AddPlanActivity;
import com.pelnetor.android.activity.MainActivity;
import com.pelnetor.android.pojo.SportPlan;
import com.pelnetor.android.pojo.SportData;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlanStatsTest {

    @After
    public void logOut() {
        AVUser.logOut();
    }

    /**
     * Waits until the list has exactly count attached child views, which is enough for the one or
     * zero rows these tests expect.
     */
    private static void waitForRows(final RecyclerView list, final int count) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == count;
            }
        });
    }

    @Test
    public void addedPlanIsListed() throws Exception {
        AVUser user = Host.signInWithProfile("Fay", 1, 160, 50);
        MainActivity main = Host.main(R.id.nav_plan).get();
        main.findViewById(R.id.fab).performClick();
        AddPlanActivity add = Robolectric.buildActivity(AddPlanActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // First confirm with the name still empty: the activity must show the empty-name toast and
        // stay open, so nothing is saved yet.
        add.findViewById(R.id.btnConfirm).performClick();
        assertEquals(add.getString(R.string.plan_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.etPlanName)).setText(" Morning run ");
        TimePicker start = (TimePicker) add.findViewById(R.id.tpStart);
        start.setCurrentHour(7);
        start.setCurrentMinute(0);
        TimePicker end = (TimePicker) add.findViewById(R.id.tpEnd);
        end.setCurrentHour(8);
        end.setCurrentMinute(0);
        // The weekday row holds one CheckBox per day; children 0 and 2 are the first and third
        // day, which the list later shows as Mon and Wed.
        LinearLayout days = (LinearLayout) add.findViewById(R.id.llWeekday);
        ((CheckBox) days.getChildAt(0)).setChecked(true);
        ((CheckBox) days.getChildAt(2)).setChecked(true);
        // Second confirm with valid input saves the plan and finishes the activity, and
        // waitForFinish awaits that before the cloud is queried.
        add.findViewById(R.id.btnConfirm).performClick();
        Host.waitForFinish(add);
        AVObject saved = new AVQuery<>("SportPlan").whereEqualTo("user", user).getFirst();
        // The name was typed with a leading and a trailing space, so this checks that the saved
        // name is trimmed.
        assertEquals("Morning run", saved.getString("name"));
        // Start time is stored as seconds since midnight: 07:00 gives 7 × 3600 = 25200.
        assertEquals(7 * 3600, saved.getInt("startTime"));
        // Weekdays are stored as a bit mask with bit i for checkbox i: boxes 0 and 2 give 1 + 4 =
        // 5.
        assertEquals(5, saved.getInt("weekday"));

        // Back on the plans tab, the list reloads.
        RecyclerView list = (RecyclerView) Host.main(R.id.nav_plan).get().findViewById(R.id.rvSportPlan);
        // Waits for the reload to put the one saved plan in the list.
        waitForRows(list, 1);
        View row = list.getChildAt(0);
        assertEquals("Morning run", Host.text(row, R.id.tvPlanName));
        assertEquals("07:00-08:00", Host.text(row, R.id.tvPlanTime));
        // The weekday text keeps blanks for unchecked days, so its exact spacing, trailing spaces
        // included, is part of the expected value.
        assertEquals("Mon  Wed     ", Host.text(row, R.id.tvPlanWeekday));
    }

    @Test
    public void longPressDeletesAPlan() throws Exception {
        // The plan is saved straight to the cloud, so it only shows in the list if the plan tab
        // loads it from there.
        AVUser user = Host.signInWithProfile("Hal", 0, 170, 60);
        AVObject plan = new AVObject("SportPlan");
        plan.put("user", user);
        plan.put("name", "Swim");
        plan.save();
        MainActivity main = Host.main(R.id.nav_plan).get();
        // The plans left before their load has run, then shown again: no crash on the main looper,
        // which RxAndroid hands to the thread's handler.
        final Throwable[] crash = new Throwable[1];
        // The current handler is kept so it can be put back; meanwhile any exception thrown while
        // main-looper tasks run is recorded in crash.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Switching plan, history, plan without idling leaves the first plan fragment's load
        // pending after that fragment has been replaced.
        for (int tab : new int[] {R.id.nav_plan, R.id.nav_history, R.id.nav_plan}) {
            menu.performIdentifierAction(tab, 0);
        }
        // Runs all queued main-looper work, including the stale load, while the recording handler
        // is installed.
        shadowOf(Looper.getMainLooper()).idle();
        // Restored before asserting, so a failed assertion doesn't leave the recording handler on
        // the thread for later tests.
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertNull(crash[0]);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvSportPlan);
        waitForRows(list, 1);
        // A long press opens a MaterialDialog; its positive button confirms the delete.
        list.getChildAt(0).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForRows(list, 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_plan_success),
                ShadowToast.getTextOfLatestToast());
        // The delete must reach both stores: no SportPlan row is left for this user in the cloud,
        // and none in Realm.
        assertEquals(0, new AVQuery<>("SportPlan").whereEqualTo("user", user).find().size());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(SportPlan.class).findAll().size());
        realm.close();
    }

    @Test
    public void tappingADayShowsItsTotals() throws Exception {
        // 160 cm, female: a step is 0.0006592 km.
        Host.signInWithProfile("Gil", 1, 160, 50);
        // Joda's minimum day of week is Monday, so this is the Monday of the current week, and bar
        // i of the chart is monday plus i days.
        LocalDate monday = new LocalDate().dayOfWeek().withMinimumValue();
        Realm realm = Realm.getDefaultInstance();
        int[] hours = new int[24];
        hours[8] = 1000;
        hours[18] = 3000;
        // Wednesday: 4000 steps over two active hours (8 and 18), the day whose totals are traced
        // below.
        SportData.saveDb(realm, day(monday.plusDays(2)), hours, 4000);
        // Steps counted with no hour known: no active hour.
        SportData.saveDb(realm, day(monday.plusDays(4)), new int[24], 500);
        MainActivity main = Host.main(R.id.nav_history).get();
        final BarChart chart = (BarChart) main.findViewById(R.id.barchart);
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both data and a laid-out width, since tap computes its x from the chart's
                // width.
                return chart.getData() != null && chart.getWidth() > 0;
            }
        });
        // A save while the chart is shown updates it.
        SportData.saveDb(realm, day(monday), new int[24], 2500);
        // Closed right after the last write; the chart's refresh is then awaited through the value
        // of its first bar.
        realm.close();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Bar 0 is Monday, the day just saved with 2500 steps.
                return chart.getData().getDataSets().get(0).getYVals().get(0).getVal() == 2500f;
            }
        });
        List<BarEntry> bars = chart.getData().getDataSets().get(0).getYVals();
        // One bar per day of the week; Thursday (bar 3) has no saved row and shows 0.
        assertEquals(7, bars.size());
        assertEquals(4000f, bars.get(2).getVal(), 0f);
        assertEquals(0f, bars.get(3).getVal(), 0f);
        View screen = main.getWindow().getDecorView();
        tap(chart, 2);
        assertEquals("4000", Host.text(screen, R.id.tvSteps));
        // 4000 steps × 0.0006592 km = 2.6368 km, shown with two decimals as 2.64.
        assertEquals("2.64", Host.text(screen, R.id.tvMileage));
        // Distance over active hours: 2.6368 km / 2 hours = 1.3184, shown as 1.32.
        assertEquals("1.32", Host.text(screen, R.id.tvSpeed));
        assertEquals("136.59", Host.text(screen, R.id.tvCal));
        tap(chart, 4);
        assertEquals("500", Host.text(screen, R.id.tvSteps));
        // Friday has 500 steps but no active hour, and its speed must come out as 0.00.
        assertEquals("0.00", Host.text(screen, R.id.tvSpeed));
    }

    /**
     * Noon of the given date, far from midnight on both sides, so the Calendar stays on that date
     * whatever the time of the test run.
     */
    private static Calendar day(LocalDate date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date.toDate());
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    private static void tap(BarChart chart, int bar) {
        // Centre of the bar, taking the seven bars to split the full width evenly: with width 700,
        // bar 2 gives 700 × 2.5 / 7 = 250; y = 10 is near the top edge.
        float x = chart.getWidth() * (bar + 0.5f) / 7;
        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point and time, which the chart takes as a tap that
        // selects that bar.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }
}
