/*
 * Robolectric tests of the profile screen (MyActivity). They cover editing the height through a
 * picker dialog, totals and city taken from cloud rows and the last known location, logout, and
 * the avatar flow from gallery pick through CropActivity to upload. Each test first signs in a
 * user through Host. Results are checked in three places: the views, the cloud UserInfo row read
 * by userInfo, and values cached with Remember. The nested HangzhouGeocoder shadow replaces
 * Geocoder only in the test that names it in @Config.
 */
package com.pelnetor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.isseiaoki.simplecropview.CropImageView;
import com.pelnetor.android.activity.CropActivity;
import com.pelnetor.android.activity.LoginActivity;
import com.pelnetor.android.activity.MyActivity;
import com.tumblr.remember.Remember;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The geocoder service: every place is in Hangzhou. */
    @Implements(Geocoder.class)
    public static class HangzhouGeocoder {
        /**
         * Ignores the coordinates and the max count and always returns a single address whose
         * locality is Hangzhou, so the city text depends on no geocoding service.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("Hangzhou");
            return Collections.singletonList(address);
        }
    }

    @After
    public void logOut() {
        AVUser.logOut();
    }

    /**
     * Reads the user's first UserInfo row, the cloud record that holds the profile fields and the
     * avatar file.
     */
    private static AVObject userInfo(AVUser user) throws Exception {
        return AVQuery.getQuery("UserInfo").whereEqualTo("user", user).getFirst();
    }

    @Test
    public void editingHeightSavesAndShowsIt() throws Exception {
        AVUser user = Host.signInWithProfile("Ann", 0, 165, 60);
        // No sex stored yet: the rest of the profile still shows.
        Remember.putString("sex", null);
        // Built after the sex is cleared, so the screen must fill the other fields without it:
        // weight still shows 60.
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        assertEquals("60", ((TextView) activity.findViewById(R.id.etWeight)).getText().toString());
        // Focusing the height field opens a MaterialDialog whose custom view is a NumberPicker;
        // the test picks 180 and confirms.
        activity.findViewById(R.id.etHeight).requestFocus();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.getCustomView()).setValue(180);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.waitForText(activity, R.id.etHeight, "180");
        // The new height goes both to the cloud row and to the Remember cache, each as the string
        // 180.
        assertEquals("180", userInfo(user).getString("height"));
        assertEquals("180", Remember.getString("height", null));
    }

    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void showsTotalsAndCity() throws Exception {
        AVUser user = Host.signInWithProfile("Bo", 0, 170, 60);
        // More rows than the server's page of 100.
        for (int i = 0; i < 150; i++) {
            AVObject row = new AVObject("SportData");
            row.put("user", user);
            row.put("steps", 50);
            row.save();
        }
        // A GPS fix in Hangzhou, with location permission granted and the fix set as the last
        // known location, so the screen can look up a city without waiting for an update.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        // 150 rows × 50 steps = 7500, a total reached only if rows past the first page of 100 are
        // read; the mileage of 5.29 km is shown to one decimal as 5.3.
        Host.waitForText(activity, R.id.tvTotalSteps, "7500");
        // 7500 steps of 170 cm x 0.415 (male) = 5.29 km
        assertEquals("5.3", ((TextView) activity.findViewById(R.id.tvMileage)).getText().toString());
        // The city comes from the shadow geocoder.
        Host.waitForText(activity, R.id.tvLocation, "Hangzhou");
    }

    @Test
    public void logoutReturnsToSignIn() throws Exception {
        Host.signInWithProfile("Cy", 1, 160, 50);
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        // Logout must start the sign-in activity, finish this one, clear the signed-in user and
        // drop cached profile values such as the nickname.
        activity.findViewById(R.id.btnLogout).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(AVUser.getCurrentUser());
        assertNull(Remember.getString("nickname", null));
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        AVUser user = Host.signInWithProfile("Di", 1, 160, 50);
        MyActivity activity = Robolectric.setupActivity(MyActivity.class);
        activity.findViewById(R.id.ivAvatar).performClick();
        // The avatar click starts an activity for result (the gallery pick); its intent is needed
        // to deliver the result back.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // What the gallery hands back: an image that the media provider holds.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A real row in the shadow media provider, so the returned Uri resolves like a picked
        // gallery image.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Handling the pick starts CropActivity for result with the picked image; this same intent
        // later carries the crop result back.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        CropImageView view = (CropImageView) crop.findViewById(R.id.cropImageView);
        // Crop before the image is there: nothing is cropped.
        ((ViewGroup) view.getParent()).getChildAt(2).performClick();
        // The crop button is found by position, as the third child of the CropImageView's parent;
        // pressing it with no image loaded shows the cropped_error toast.
        assertEquals(crop.getString(R.string.cropped_error), ShadowToast.getTextOfLatestToast());
        // What Fresco's decoder would hand over; images don't decode without native graphics.
        view.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        ((ViewGroup) view.getParent()).getChildAt(2).performClick();
        // With a 40 × 30 bitmap in place, cropping succeeds and CropActivity sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Hands the crop result back to the profile screen, which then uploads the avatar and
        // caches its URL.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Remember.getString("avatar", null) != null;
            }
        });
        String url = Remember.getString("avatar", null);
        assertTrue(url, url.startsWith("file:"));
        // The cached URL must be a file: URL and equal the URL of the avatar file on the cloud
        // UserInfo row.
        assertEquals(url, userInfo(user).getAVFile("avatar").getUrl());
    }
}
