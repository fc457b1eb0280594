// Stand-in for the Metaps analytics SDK (com.metaps.analytics.Analytics), which no Maven registry serves.
// Plain: each call the game makes is logged (tag "Metaps") with its values.
package com.metaps.analytics;

import android.app.Activity;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Metaps";

    public static void start(Activity activity) {
        Log.i(TAG, "start " + activity.getLocalClassName());
    }

    public static void stop(Activity activity) {
        Log.i(TAG, "stop " + activity.getLocalClassName());
    }

    public static void trackPurchase(String item, int price, String currency) {
        Log.i(TAG, "trackPurchase " + item + " " + price + " " + currency);
    }

    public static void trackEvent(String category, String name) {
        Log.i(TAG, "trackEvent " + category + " " + name);
    }

    public static void trackEvent(String category, String name, int value) {
        Log.i(TAG, "trackEvent " + category + " " + name + " " + value);
    }

    public static void trackSpend(String reason, String kind, int amount) {
        Log.i(TAG, "trackSpend " + reason + " " + kind + " " + amount);
    }
}
