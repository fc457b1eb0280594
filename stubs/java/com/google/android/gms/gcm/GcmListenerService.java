// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which no Maven
// registry serves: the service a downstream push message is handed to, through onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    public abstract void onMessageReceived(String from, android.os.Bundle data);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
