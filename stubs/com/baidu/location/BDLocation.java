// Stand-in for the Baidu location SDK's BDLocation: a located city.
package com.baidu.location;

public class BDLocation {

    private final String mCity;

    public BDLocation(String city) {
        mCity = city;
    }

    public String getCity() {
        return mCity;
    }
}
