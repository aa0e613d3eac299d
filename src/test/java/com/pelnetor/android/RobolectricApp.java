/*
 * Application used for Robolectric runs, which starts the app with native loading switched off.
 */
package com.pelnetor.android;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.soloader.SoLoader;

/**
 * The host's part under Robolectric: there is no native library folder, so SoLoader runs in test
 * mode and Fresco decodes without its native code.
 */
public class RobolectricApp extends LoverShooseApp {
    @Override
    public void onCreate() {
        // Set before super.onCreate(), so anything the app loads through SoLoader while starting
        // already sees test mode.
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
    }
}
