// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil), not served by Maven Central.
// Tokens come from the platform AccountManager for accounts of type "com.google".
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager am = AccountManager.get(context);
        Account account = null;
        for (Account a : am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (a.name.equals(accountName)) {
                account = a;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        try {
            // Play services is never consulted, so GooglePlayServicesAvailabilityException never
            // comes from here, unlike the library.
            Bundle result = am.getAuthToken(account, scope, null, true, null, null).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                throw new UserRecoverableAuthException("NeedPermission", intent);
            }
            return token;
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException("Canceled");
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.getMessage());
        }
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
