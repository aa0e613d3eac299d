// Stand-in for the Baidu location SDK's LocationClient, handing on to LocationManager and Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption mOption;
    private BDLocation mLastLocation;
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public BDLocation getLastKnownLocation() {
        return mLastLocation;
    }

    public void stop() {
        mStarted = false;
    }

    /** Looks up the newest last known fix, then its city off the main thread; none: no delivery. */
    public void start() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : lm.getAllProviders()) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
        } catch (SecurityException e) {
            return; // location permission not granted
        }
        // No fix, or no location permission, means no call at all here, whereas the SDK still
        // calls its listeners with a location whose type marks the failure.
        if (newest == null) {
            return;
        }
        // One delivery per start, whatever the option's scan span; the SDK repeats at that span
        // when it is 1000 ms or more.
        mStarted = true;
        final Location fix = newest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String city = null;
                try {
                    List<Address> list = new Geocoder(mContext)
                            .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) {
                        city = list.get(0).getLocality();
                    }
                } catch (IOException e) {
                    // no geocoder service: the location is delivered without a city
                }
                final BDLocation location = new BDLocation(city);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mStarted) {
                            return;
                        }
                        mLastLocation = location;
                        for (BDLocationListener listener : mListeners) {
                            listener.onReceiveLocation(location);
                        }
                    }
                });
            }
        }).start();
    }
}
