/*
 * Robolectric test of the profile wizard (InfoSettingActivity). A new phone user goes through the
 * sex, height and weight steps, each a fragment found by its tag. The profile must then be saved
 * to the cloud and to Remember before MainActivity starts. The IO scheduler is first redirected
 * through RxJavaHooks to a TestScheduler, so a confirm can be clicked while the profile load is
 * held back; the hook is reset once the load has run, and again in @After.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.NumberPicker;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.pelnetor.android.activity.InfoSettingActivity;
import com.pelnetor.android.activity.MainActivity;
import com.tumblr.remember.Remember;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class ProfileWizardTest {

    @After
    public void logOut() {
        AVUser.logOut();
        // Reset here too, so a failing test doesn't leave the IO scheduler replaced for later
        // tests.
        RxJavaHooks.reset();
    }

    /**
     * Waits until the fragment with the tag is added and has created its view, then returns that
     * view; for the height and weight steps the view is itself a NumberPicker.
     */
    private static View step(final InfoSettingActivity activity, final String tag) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits until the activity finishes; gives the class it started. */
    private static String started(InfoSettingActivity activity) throws Exception {
        Host.waitForFinish(activity);
        // The next started activity from the shadow, the one the wizard launched before finishing.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void wizardSavesTheProfileThenIsSkipped() throws Exception {
        String phone = Host.newPhone();
        AVOSCloud.requestSMSCode(phone);
        // A new user signs in with the SMS code that Host gives out for the phone, and Remember is
        // cleared so no cached profile skips the wizard.
        AVUser user = AVUser.signUpOrLoginByMobilePhone(phone, Host.smsCode(phone));
        Remember.clear();
        // Confirm while the profile still loads does nothing.
        final TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return io;
            }
        });
        final InfoSettingActivity activity = Robolectric.setupActivity(InfoSettingActivity.class);
        // Confirm while the IO work is held in the TestScheduler; it must not advance the wizard.
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        // Runs the held IO actions so the profile load finishes, then the hook is reset so later
        // IO work runs on the real scheduler.
        io.triggerActions();
        RxJavaHooks.reset();
        // Female is stored as 1, as the checks below expect.
        step(activity, "sex").findViewById(R.id.rbFemale).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        ((NumberPicker) step(activity, "height")).setValue(180);
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        ((NumberPicker) step(activity, "weight")).setValue(70);
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        // The last confirm saves the profile and starts MainActivity.
        assertEquals(MainActivity.class.getName(), started(activity));
        AVObject row = AVQuery.getQuery("UserInfo").whereEqualTo("user", user).getFirst();
        String[] keys = {"sex", "height", "weight"};
        String[] values = {"1", "180", "70"};
        for (int i = 0; i < 3; i++) {
            // Every field is stored as a string, the same in the cloud row and in the cache.
            assertEquals(values[i], row.getString(keys[i]));
            assertEquals(values[i], Remember.getString(keys[i], null));
        }

        // Signed in again with the complete profile: no step, straight to the main screen.
        InfoSettingActivity again = Robolectric.setupActivity(InfoSettingActivity.class);
        // With the profile complete, the activity forwards at once, without adding any step
        // fragment.
        assertEquals(MainActivity.class.getName(), started(again));
        assertEquals(0, again.getSupportFragmentManager().getFragments().size());
    }
}
