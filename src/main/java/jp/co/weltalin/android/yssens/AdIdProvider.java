/*
 * Holds the advertising ID and the limit-ad-tracking flag after load. Both getters return null
 * until a load succeeds.
 */
package jp.co.weltalin.android.yssens;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * GooglePlayServiceの広告IDとopt_out情報を取得します。load() は送信スレッドで呼ばれます。
 */
class AdIdProvider {
	private String advertisingId = null;
	private Boolean optOut = null;

	void load() {
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(SensorCore.getInstance().context);
			advertisingId = info.getId();
			// optOut mirrors isLimitAdTrackingEnabled. A failed load only logs and leaves any
			// earlier values in place.
			optOut = Boolean.valueOf(info.isLimitAdTrackingEnabled());
		} catch (Exception e) {
			LogUtil.error("広告IDの取得に失敗しました");
			LogUtil.error(LogUtil.stackTraceOf(e));
		}
	}

	String getAdvertisingId() {
		return advertisingId;
	}

	Boolean isOptOut() {
		return optOut;
	}
}
