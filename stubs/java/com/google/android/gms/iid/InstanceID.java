// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which no Maven registry
// serves: the source of the push token. Plain: a registration yields a token, made once per sender and
// scope and kept in the app's preferences (as Play services keeps it), so later calls return the same one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = mStore.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                mStore.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
