// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which no Maven
// registry serves: the service a downstream push message is handed to, through onMessageReceived.
// As the library does, the RECEIVE intent's extras (less "from") go to onMessageReceived on a worker
// thread of the service's own, and the service stops itself after the last message started.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    private HandlerThread mWorker;

    public abstract void onMessageReceived(String from, android.os.Bundle data);

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = new HandlerThread("GcmListenerService");
        mWorker.start();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Handler(mWorker.getLooper()).post(new Runnable() {
            public void run() {
                // Every RECEIVE intent reaches onMessageReceived. The library routes
                // deleted-messages and send-status notices to their own callbacks instead.
                if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                    Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
                    String from = data.getString("from");
                    data.remove("from");
                    onMessageReceived(from, data);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mWorker.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
