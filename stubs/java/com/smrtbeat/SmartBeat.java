// Stand-in for the SmartBeat crash-reporting SDK (com.smrtbeat.SmartBeat), which no Maven registry serves.
// Plain: the session start is logged (tag "SmartBeat"); nothing is reported anywhere.
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

public class SmartBeat {
    public static void initAndStartSession(Application application, String apiKey, boolean enabled) {
        Log.i("SmartBeat", "initAndStartSession " + application.getPackageName() + " enabled=" + enabled);
    }

    public static void enableLogCat() {
        Log.i("SmartBeat", "enableLogCat");
    }
}
