// Stand-in for the Metaps SDK (com.metaps.common.Metaps), which no Maven registry serves.
// Plain: initialising is logged (tag "Metaps").
package com.metaps.common;

import android.app.Activity;
import android.util.Log;

public class Metaps {
    public static void initialize(Activity activity, String applicationId) {
        Log.i("Metaps", "initialize " + applicationId);
    }
}
