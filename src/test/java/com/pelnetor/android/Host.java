/*
 * Helpers the tests share. idleUntil drives the main looper until a condition holds, and
 * waitForText and waitForFinish build on it. signInWithProfile makes a fresh phone user through
 * newPhone and smsCode, then stores the profile both in the cloud and in Remember. main opens the
 * dashboard on a chosen drawer item, and text and row read what views show.
 */
package com.pelnetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.pelnetor.android.activity.MainActivity;
import com.tumblr.remember.Remember;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What tests share: waiting for background work and signing a user in through the cloud stand-in.
 */
public final class Host {
    private static final Random RANDOM = new Random();

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; fails
     * after ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round moves the looper clock by 20 ms and then checks. The real sleep below
            // lets background threads finish their network work between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // The deadline is wall-clock time, 10000 ms after the call, however far the looper
            // clock has run.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static String newPhone() {
        // Gives 139 plus 8 digits, from 10000000 to 99999998, so each call likely makes a new
        // user.
        return "139" + (10000000 + RANDOM.nextInt(89999999));
    }

    /**
     * The SMS code that the cloud stand-in last logged for this phone.
     */
    public static String smsCode(String phone) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AVOSCloud");
        // Logs are searched newest first, so a second request for the same phone yields the newer
        // code. The code is the last six characters of the message.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.contains(phone)) {
                String msg = logs.get(i).msg;
                return msg.substring(msg.length() - 6);
            }
        }
        throw new AssertionError("no code for " + phone);
    }

    /**
     * Signs a new user in by phone, with a complete profile in the cloud and in Remember.
     */
    public static AVUser signInWithProfile(String nickname, int sex, int height, int weight) throws Exception {
        String phone = newPhone();
        AVOSCloud.requestSMSCode(phone);
        AVUser user = AVUser.signUpOrLoginByMobilePhone(phone, smsCode(phone));
        AVObject info = new AVObject("UserInfo");
        info.put("user", user);
        info.put("nickname", nickname);
        // Profile values are stored as strings, both in the cloud object and in Remember.
        info.put("sex", String.valueOf(sex));
        info.put("height", String.valueOf(height));
        info.put("weight", String.valueOf(weight));
        info.save();
        // Clearing first drops every key that Remember held, including any bound device address,
        // before the profile is written.
        Remember.clear();
        Remember.putString("nickname", nickname);
        Remember.putString("sex", String.valueOf(sex));
        Remember.putString("height", String.valueOf(height));
        Remember.putString("weight", String.valueOf(weight));
        return user;
    }

    /** MainActivity shown, the drawer item navId chosen as the NavigationView does, starts so far cleared. */
    public static ActivityController<MainActivity> main(int navId) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = (NavigationView) c.get().findViewById(R.id.nav_view);
        // The listener is called directly rather than through a menu click, and idling then runs
        // the fragment change it makes.
        c.get().onNavigationItemSelected(nav.getMenu().findItem(navId));
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so that a later getNextStartedActivity sees only starts that follow this call.
        shadowOf(c.get()).clearNextStartedActivities();
        return c;
    }

    /** The text of the TextView id within view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the TextView id of activity reads text. */
    public static void waitForText(final Activity activity, final int id, final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The whole text must match exactly; a partial reading keeps the wait going.
                return text.equals(text(activity.getWindow().getDecorView(), id));
            }
        });
    }

    /** Waits until activity finishes. */
    public static void waitForFinish(final Activity activity) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** The shown row of list whose view textId reads text, or null. */
    public static View row(ViewGroup list, int textId, String text) {
        // Only rows currently laid out as children are searched, and the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
