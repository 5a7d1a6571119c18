// Small stand-in for Google Analytics' Tracker (play-services-analytics), which no registry serves
// here. Only the members the app calls. Hits are logged on the device and never sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    /** The screen name is added to every later hit as "&cd". */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        Log.i(TAG, name + " hit " + hit);
    }
}
