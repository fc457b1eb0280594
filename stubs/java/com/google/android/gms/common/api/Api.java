// Stand-in for Google Play services' Api (com.google.android.gms.common.api), which no Maven registry
// serves: the token a GoogleApiClient.Builder is given for each API it uses.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
