// Stand-in for Google Play services' Games API (com.google.android.gms.games), which no Maven registry
// serves. Plain: an unlock is logged (tag "Games") for the signed-in account of the client.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {
    }

    public static void signOut(GoogleApiClient apiClient) {
        Log.i("Games", "signOut " + apiClient.getAccountName());
        apiClient.disconnect();
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static void unlock(GoogleApiClient apiClient, String id) {
            if (!apiClient.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            Log.i("Games", "Achievements.unlock " + id + " for " + apiClient.getAccountName());
        }
    }
}
