// Stand-in for Google Play services' advertising-id client (play-services-ads-identifier,
// not on Maven Central): no advertising id, not opted out.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// Unlike the library, this does not refuse calls from the main thread.
		return new Info();
	}

	public static final class Info {
		public String getId() {
			return null;
		}

		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}
}
