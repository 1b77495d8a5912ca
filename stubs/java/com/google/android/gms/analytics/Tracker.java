/*
 * Stand-in for the Google Analytics tracker, not the real library: keeps the values set on it and
 * writes each hit, with those values, to the Android log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String name;
    private final Map<String, String> values = new HashMap<String, String>();

    Tracker(String name) {
        this.name = name;
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(values);
        all.putAll(hit);
        Log.i("Tracker", name + " " + all);
    }
}
