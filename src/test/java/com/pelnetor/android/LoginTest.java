package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnetor.android.activity.InfoSettingActivity;
import com.pelnetor.android.activity.LoginActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void emailSignUpReachesTheWizard() throws Exception {
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.tvSwitchMode).performClick();
        ((EditText) activity.findViewById(R.id.etEmail)).setText("new" + Host.newPhone() + "@example.com");
        ((EditText) activity.findViewById(R.id.etPsw)).setText("secret");
        activity.findViewById(R.id.btnEmailReg).performClick();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing();
            }
        });
        assertEquals(true, activity.isFinishing());
    }
}
