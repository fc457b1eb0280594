// Stand-in for Google Play services' Scope (com.google.android.gms.common.api), which no Maven registry
// serves: an OAuth scope a GoogleApiClient.Builder asks for.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
