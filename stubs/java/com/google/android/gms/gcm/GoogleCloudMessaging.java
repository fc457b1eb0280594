// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which no Maven
// registry serves: only the scope under which a push token is asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
