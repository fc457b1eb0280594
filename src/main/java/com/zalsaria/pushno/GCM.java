/*
 * Starts a background registration service and caches its token. Register keeps the activity,
 * creates a local-broadcast receiver once for the REGISTRATION_COMPLETE action, and starts
 * RegistrationIntentService on every call. When that broadcast arrives, the receiver reads the
 * default shared preferences and copies the stored token into Token only if the sent flag is true.
 * onResume and onPause register and unregister that same receiver against the kept activity, so
 * Register must run first.
 */
package com.zalsaria.pushno;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

public class GCM {
    private static final String TAG = "ZALSARIA-GCM";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    private static BroadcastReceiver mReceiver = null;
    /**
     * Stays null until a completion broadcast arrives with the sent flag set; a later broadcast
     * without the flag leaves the old value in place.
     */
    public static String Token = null;
    public static Activity serve_activity = null;

    public static void Register(Activity activity) {
        serve_activity = activity;
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    boolean sentToken = sharedPreferences
                            .getBoolean(Preferences.SENT_TOKEN_TO_SERVER, false);
                    if (sentToken) {
                        Token = sharedPreferences.getString(Preferences.TOKEN, null);
                    }
                }
            };
            LocalBroadcastManager.getInstance(serve_activity).registerReceiver(mReceiver,
                    new IntentFilter(Preferences.REGISTRATION_COMPLETE));
        }
            Intent intent = new Intent(serve_activity, RegistrationIntentService.class);
            serve_activity.startService(intent);
    }

    public static void onResume() {
        LocalBroadcastManager.getInstance(serve_activity).registerReceiver(mReceiver,
                new IntentFilter(Preferences.REGISTRATION_COMPLETE));
    }
    public static void onPause() {
        LocalBroadcastManager.getInstance(serve_activity).unregisterReceiver(mReceiver);
    }
}
