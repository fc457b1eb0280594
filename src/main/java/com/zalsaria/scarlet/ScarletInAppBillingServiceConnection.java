/*
 * Keeps the billing service binder that the system hands over in the bind callbacks and exposes it
 * through getService(). The field is volatile so a caller on another thread sees each connect and
 * disconnect.
 */
package com.zalsaria.scarlet;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connection to the Play billing service; getService() is null until the service is connected.
 */
public class ScarletInAppBillingServiceConnection implements ServiceConnection {
    private volatile IInAppBillingService mService;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
        Log.d("Scarlet-Purchase", "Billing service connected.");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared here, so getService() returns null again until the next connect.
        mService = null;
        Log.d("Scarlet-Purchase", "Billing service disconnected.");
    }

    public IInAppBillingService getService() {
        return mService;
    }
}
