/*
 * Exercises LoginActivity. The launcher opens it in phone mode. The email path signs up and signs
 * in, with local and server errors shown as toasts. The phone path covers the offline check, the
 * Get code countdown and signing in with the logged SMS code. Results are awaited through
 * Host.idleUntil, and success is read as the activity finishing after starting
 * InfoSettingActivity. After each test the user is logged out and RxJava hooks are reset, so a
 * scheduler hook never leaks into the next test.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.dd.CircularProgressButton;
import com.pelnetor.android.activity.InfoSettingActivity;
import com.pelnetor.android.activity.LoginActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void logOut() {
        AVUser.logOut();
        // Resetting here as well covers a test that fails between setting the hook and resetting
        // it.
        RxJavaHooks.reset();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the activity opens the wizard, or a toast shows.
     */
    private static void waitForWizardOrToast(final Activity activity) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either outcome ends the wait. The toast is cleared between steps, because a
                // toast left from an earlier step would end the wait at once.
                return activity.isFinishing() || ShadowToast.getLatestToast() != null;
            }
        });
    }

    private static void assertWizardStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherIsTheSignInScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Phone mode is the default: the phone fields show and the email fields are hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llTel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llEmail).getVisibility());
    }

    @Test
    public void emailSignUpThenSignIn() throws Exception {
        // A fresh address for each run, built from a random phone number, so sign-up is unlikely
        // to find an existing account.
        String email = "u" + Host.newPhone() + "@example.com";
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.tvSwitchMode).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llTel).getVisibility());

        type(activity, R.id.etEmail, "not an email");
        // The malformed address gets its toast at once, with no looper idling.
        activity.findViewById(R.id.btnEmailReg).performClick();
        assertEquals(activity.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        type(activity, R.id.etEmail, email);
        activity.findViewById(R.id.btnEmailReg).performClick();
        waitForWizardOrToast(activity);
        // A valid address with no password passes the local check and fails at sign-up, and that
        // error text is shown as is.
        assertEquals("Password is missing or empty.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        type(activity, R.id.etPsw, "secret");
        activity.findViewById(R.id.btnEmailReg).performClick();
        waitForWizardOrToast(activity);
        assertWizardStarted(activity);

        AVUser.logOut();
        // A new screen after logging out, so sign-in starts from scratch with the account just
        // made.
        activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.etEmail, email);
        type(activity, R.id.etPsw, "wrong");
        activity.findViewById(R.id.btnEmailLogin).performClick();
        waitForWizardOrToast(activity);
        assertEquals(activity.getString(R.string.error_password_mismatch), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        type(activity, R.id.etPsw, "secret");
        activity.findViewById(R.id.btnEmailLogin).performClick();
        waitForWizardOrToast(activity);
        assertWizardStarted(activity);
    }

    /** Waits until the code is sent and the Get code button counts down. */
    private static void waitForCountdown(final Activity activity, final CircularProgressButton getCode) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE
                        && getCode.getText().toString().startsWith("Resend in");
            }
        });
    }

    @Test
    public void phoneSignInWithTheSmsCode() throws Exception {
        String phone = Host.newPhone();
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        type(activity, R.id.etTel, phone);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // Clearing the active network makes the online check false, so the code request stops with
        // a toast. The saved network info is restored afterwards.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnGetVerifyCode).performClick();
        assertEquals(activity.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(manager).setActiveNetworkInfo(online);

        // The countdown's interval runs on the main looper, whose clock the test moves.
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return AndroidSchedulers.mainThread();
            }
        });
        final CircularProgressButton getCode = (CircularProgressButton) activity.findViewById(R.id.btnGetVerifyCode);
        getCode.performClick();
        waitForCountdown(activity, getCode);
        // An hour of looper time runs the countdown to its end, so the button offers a new code
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.HOURS);
        assertEquals(activity.getString(R.string.get_verify_code), getCode.getText().toString());
        // A second request shows the button works again after the countdown; smsCode later picks
        // the newer code.
        getCode.performClick();
        waitForCountdown(activity, getCode);
        // Reset before signing in, so only the countdown ran on the main-looper scheduler.
        RxJavaHooks.reset();

        type(activity, R.id.etCode, Host.smsCode(phone));
        CircularProgressButton login = (CircularProgressButton) activity.findViewById(R.id.btnLogin);
        login.performClick();
        // Checked right after the click, before any idling, so progress shows while the sign-in is
        // still pending.
        assertTrue(login.isIndeterminateProgressMode());
        Host.waitForFinish(activity);
        assertWizardStarted(activity);
        // A successful sign-in leaves a current user, which the @After logout clears.
        assertNotNull(AVUser.getCurrentUser());
    }
}
