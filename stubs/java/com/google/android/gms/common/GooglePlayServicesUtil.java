// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), which no Maven
// registry serves. Only the members the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Play services' own dialog exists only for errors that installing, updating or enabling Play
     * services fixes; the stand-in's client reports none of those, so there is no dialog (null), and
     * the caller falls back to its own message.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }

    /** The stand-in's services are always there (accounts come from the platform AccountManager). */
    public static int isGooglePlayServicesAvailable(android.content.Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error is one that installing or updating Play services fixes (see getErrorDialog). */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
