// Stand-in for the old GCM client library (com.google.android.gcm.GCMRegistrar, gcm.jar), which no Maven
// registry serves. Plain: the device check passes, the manifest check looks for the app's C2D_MESSAGE
// permission as the library does, and register() yields a token at once, kept where
// getRegistrationId() reads it.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
        String permissionName = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // No GCMBaseIntentService.onRegistered callback follows, unlike the library, where the id
        // arrives only through it.
        getPreferences(context).edit()
                .putString(PROPERTY_REG_ID, "APA91b" + UUID.randomUUID().toString().replace("-", "")).commit();
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
