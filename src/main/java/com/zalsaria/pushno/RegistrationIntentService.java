/*
 * Fetches a push token for the sender id in the app's resources on this worker thread. It stores
 * the token in the default SharedPreferences with a sent flag. It then broadcasts
 * REGISTRATION_COMPLETE locally on both the success and the failure path, so a receiver has to
 * read the flag to tell them apart.
 */
package com.zalsaria.pushno;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token from Play services, keeps it in the default SharedPreferences and tells
 * GCM.Register through the local broadcast REGISTRATION_COMPLETE.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getToken blocks on the network. Any exception thrown here or while saving lands in
            // the catch below.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);
            sharedPreferences.edit().putString(Preferences.TOKEN, token)
                    .putBoolean(Preferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // On failure only the flag is written, so a token saved by an earlier run stays in the
            // preferences.
            sharedPreferences.edit().putBoolean(Preferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Sent after the try/catch, so a waiting receiver hears back whether or not a token was
        // obtained.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Preferences.REGISTRATION_COMPLETE));
    }
}
