/*
 * Runs once per process before any activity: keeps a static handle to the application object and
 * initializes Remember preferences, keyed by the package name, and Fresco image loading.
 */
package com.pelnetor.android;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tumblr.remember.Remember;

/**
 * Sets up the libraries every screen needs before the first one opens.
 */
public class LoverShooseApp extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null before that has run.
     */
    private static LoverShooseApp sInstance;

    public static LoverShooseApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Remember.init(this, getPackageName());
        Fresco.initialize(this);
    }
}
