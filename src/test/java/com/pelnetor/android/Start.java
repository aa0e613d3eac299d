/*
 * A single JUnit entry point that joins a Wristband to BandJoiner under a fixed address, builds
 * the launcher activity named in the manifest to its resumed state and drains the main looper
 * before reading the screen. print then walks the view tree depth-first and writes each visible
 * TextView's text, or its hint when the text is empty, to standard out.
 */
package com.pelnetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnetor.wristband.Wristband;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

/**
 * Not a test: the host's part of starting the app, as the README's start command runs it. The
 * Application starts, a wristband is in reach, and the launcher activity that the package manager
 * names opens; the texts on its screen are printed, and in native graphics mode a PNG is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Joined before the activity is built, so the band is present when the app starts.
        BandJoiner.join(new Wristband(), "C4:7C:8D:6A:00:01");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the package manager's launch intent, so this follows whichever
        // activity the manifest marks as the launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during start-up, so the printed texts show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName());
        print(root);
        // Only with real graphics does draw() produce pixels worth saving; otherwise only the
        // texts are printed.
        if (ShadowView.useRealGraphics()) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, whose target folder must already
            // exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/start.png"));
            System.out.println("== screenshot: target/start.png");
        }
    }

    private static void print(View view) {
        // A view that isn't VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty fields still print their prompt.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
