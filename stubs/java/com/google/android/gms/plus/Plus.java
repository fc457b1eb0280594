// Stand-in for Google Play services' Plus API (com.google.android.gms.plus), which no Maven registry
// serves. Only the members the game shell calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }

    public static final class AccountApi {
        private AccountApi() {
        }

        /** The account the client signed in with. */
        public static String getAccountName(GoogleApiClient apiClient) {
            return apiClient.getAccountName();
        }
    }
}
