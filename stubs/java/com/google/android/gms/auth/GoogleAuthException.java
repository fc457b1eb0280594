// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthException), not served by Maven Central.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
