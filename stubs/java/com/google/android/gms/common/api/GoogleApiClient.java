// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which no Maven
// registry serves. Plain: connect() signs in with the account named to the builder, or else with the
// first Google account on the device, and reports connected on the main thread; with no such account it
// reports SIGN_IN_REQUIRED (without a resolution). Only the members the game shell calls.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final String mRequestedAccount;
    private volatile String mAccountName;

    private GoogleApiClient(Builder b) {
        mContext = b.mContext;
        mConnectionCallbacks = b.mConnectionCallbacks;
        mFailedListeners = b.mFailedListeners;
        mRequestedAccount = b.mAccountName;
    }

    public boolean isConnected() {
        return mAccountName != null;
    }

    public void connect() {
        String account = null;
        for (Account a : AccountManager.get(mContext).getAccountsByType("com.google")) {
            if (mRequestedAccount == null ? account == null : mRequestedAccount.equals(a.name)) {
                account = a.name;
            }
        }
        final String signedIn = account;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn != null) {
                    mAccountName = signedIn;
                    for (ConnectionCallbacks c : mConnectionCallbacks) {
                        c.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener l : mFailedListeners) {
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
                    }
                }
            }
        });
    }

    public void disconnect() {
        mAccountName = null;
    }

    /** The signed-in account (what Plus.AccountApi reports). */
    public String getAccountName() {
        return mAccountName;
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private String mAccountName;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            mConnectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * The API token is ignored in this stub, unlike Play services, where build() needs at
         * least one added API and the added APIs decide what the client connects to.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is ignored here as well.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        /**
         * This stub never calls onConnectionSuspended, unlike Play services, which calls it when
         * its connection to the service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
