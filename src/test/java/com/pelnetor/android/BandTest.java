/*
 * Drives the band flows end to end under Robolectric. One test has the check screen list the
 * advertised band; the other binds the band, then syncs today's data onto the dashboard and the
 * trace chart. listWithBand is the shared step that opens a scanning screen and checks its single
 * row. The sync test seeds the band, a signed-in profile and stored days, then toggles Bluetooth
 * through broadcasts so that the sync starts once Bluetooth is on. Each test logs the user out
 * afterwards, so the next test starts signed out.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.pelnetor.android.activity.BindActivity;
import com.pelnetor.android.activity.CheckDeviceActivity;
import com.pelnetor.android.activity.LoginActivity;
import com.pelnetor.android.activity.MainActivity;
import com.pelnetor.android.activity.TraceActivity;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.pojo.SportData;
import com.pelnetor.wristband.Wristband;
import com.tumblr.remember.Remember;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BandTest {
    private static final String ADDRESS = "C4:7C:8D:6A:00:01";

    @After
    public void logOut() {
        AVUser.logOut();
    }

    /** The device list of a check screen, with location granted and the band advertising. */
    private static ListView listWithBand(Intent intent, Class<? extends CheckDeviceActivity> type, BluetoothDevice band) {
        // Location permission is granted before the activity starts, so its setup already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        BandJoiner.advertise(band);
        // The band is advertised twice, yet the list must hold one row, so repeat sightings of a
        // device are not listed again.
        BandJoiner.advertise(band);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.lvDevices);
        assertEquals(1, list.getCount());
        assertEquals(BandJoiner.NAME + "\n" + ADDRESS, list.getItemAtPosition(0));
        return list;
    }

    @Test
    public void checkListsTheBandsInReach() {
        // The band is joined before any screen opens, so the service binding and the device are in
        // place when the app looks for them.
        BluetoothDevice band = BandJoiner.join(new Wristband(), ADDRESS);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.ivCheck).performClick();
        Intent check = shadowOf(login).getNextStartedActivity();
        assertEquals(CheckDeviceActivity.class.getName(), check.getComponent().getClassName());
        listWithBand(check, CheckDeviceActivity.class, band);
    }

    @Test
    public void bindThenSyncTodayFromTheBand() throws Exception {
        Wristband wristband = new Wristband();
        Calendar now = Calendar.getInstance();
        // Readings land on yesterday at 10:00 (7777 steps), today at 01:00 (1000) and today at
        // 13:00 (3000). Only today's two readings count on the dashboard.
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.DATE, -1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        wristband.count(at, 7777);
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 1);
        wristband.count(at, 1000);
        at.set(Calendar.HOUR_OF_DAY, 13);
        wristband.count(at, 3000);
        wristband.setBattery(77);
        Calendar off = (Calendar) now.clone();
        // The band's clock runs three hours behind, so the later hour check shows that the sync
        // set it.
        off.add(Calendar.HOUR_OF_DAY, -3);
        wristband.setClock(off);
        BluetoothDevice band = BandJoiner.join(wristband, ADDRESS);
        // 200 cm, male: a step is 0.00083 km.
        Host.signInWithProfile("Eve", 0, 200, 100);

        // Before any band: today's stored steps, and last week's average of the days it has.
        Realm realm = Realm.getDefaultInstance();
        // Today is stored with 1234 steps. The band's 4000 later replaces this value rather than
        // adding to it.
        SportData.saveDb(realm, now, new int[24], 1234);
        // withMinimumValue gives this week's Monday, so minus 7 is last week's Monday and plus 6
        // is last week's Sunday; those days get 600 and 900 steps.
        LocalDate lastMonday = new LocalDate().dayOfWeek().withMinimumValue().minusDays(7);
        SportData.saveDb(realm, lastMonday.toDateTimeAtStartOfDay().toGregorianCalendar(), new int[24], 600);
        SportData.saveDb(realm, lastMonday.plusDays(6).toDateTimeAtStartOfDay().toGregorianCalendar(), new int[24], 900);
        ActivityController<MainActivity> unbound = Host.main(R.id.nav_index);
        View unboundScreen = unbound.get().getWindow().getDecorView();
        assertEquals("1234", Host.text(unboundScreen, R.id.tvSteps));
        // 750 is (600 + 900) / 2, so the average is taken over the two stored days, not over all
        // seven.
        assertEquals("750", Host.text(unboundScreen, R.id.preAvgValue));
        shadowOf(unbound.get()).clickMenuItem(R.id.action_trace);
        // With no bound device, the trace action shows this toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bind_device),
                ShadowToast.getTextOfLatestToast());
        unbound.pause().stop().destroy();

        ListView list = listWithBand(new Intent(), BindActivity.class, band);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(ADDRESS, Remember.getString(Constant.BIND_DEVICE_ADDRESS, null));

        // Bluetooth is off when the dashboard opens; the band syncs once it is on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity main = Host.main(R.id.nav_index).get();
        Intent change = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same intent is reused: putExtra overwrites EXTRA_STATE for the STATE_ON broadcast
        // below.
        main.sendBroadcast(change.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        // The looper handles TURNING_ON while the adapter is still reported off.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(adapter).setEnabled(true);
        main.sendBroadcast(change.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // 4000 is 1000 + 3000, the sum of today's two band readings.
        Host.waitForText(main, R.id.tvSteps, "4000");
        View screen = main.getWindow().getDecorView();
        // 3.32 is 4000 steps times 0.00083 km, and the speed shown is half of that.
        assertEquals("3.32", Host.text(screen, R.id.tvMileage));
        assertEquals("1.66", Host.text(screen, R.id.tvSpeed));
        assertEquals("343.95", Host.text(screen, R.id.tvCal));
        // 4000 steps show as 40 on the donut.
        assertEquals(40, ((DonutProgress) main.findViewById(R.id.donut_progress)).getProgress());
        assertEquals("Connected(77%)", Host.text(screen, R.id.tvDeviceState));
        // Only the hour is compared: the sync has moved the band's clock from three hours behind
        // to the current hour.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), wristband.getClock().get(Calendar.HOUR_OF_DAY));
        assertEquals(4000, SportData.getFromDb(realm, now).getSteps());
        realm.close();

        shadowOf(main).clickMenuItem(R.id.action_trace);
        Intent trace = shadowOf(main).getNextStartedActivity();
        assertEquals(TraceActivity.class.getName(), trace.getComponent().getClassName());
        BarChart chart = (BarChart) Robolectric.buildActivity(TraceActivity.class, trace).setup().get()
                .findViewById(R.id.chart);
        // There is one bar per hour of today. Hours 1 and 13 carry the band's counts, and hour 10
        // is 0 because the 7777 was logged yesterday.
        List<? extends Entry> hours = chart.getData().getDataSets().get(0).getYVals();
        assertEquals(24, hours.size());
        assertEquals(1000f, hours.get(1).getVal(), 0f);
        assertEquals(3000f, hours.get(13).getVal(), 0f);
        assertEquals(0f, hours.get(10).getVal(), 0f);
    }
}
