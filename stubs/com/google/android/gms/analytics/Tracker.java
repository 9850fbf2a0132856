// Stand-in for Google Analytics' Tracker: logs the screens and hits it is given and keeps nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        Log.d(TAG, trackingId + " screen: " + screenName);
    }

    public void send(Map<String, String> hit) {
        Log.d(TAG, trackingId + " hit: " + hit);
    }
}
