// Stand-in for Facebook Audience Network's AdSettings (an ad service, not to be had here).
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
        Log.i("FacebookAds", "test device " + deviceIdHash);
    }
}
