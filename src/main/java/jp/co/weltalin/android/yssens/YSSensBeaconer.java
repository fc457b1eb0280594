/*
 * Turns event and view beacons into log calls on the YSmartSensor singleton, copying the caller's
 * string map into page params.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * ビーコン（イベント、リンクビュー）をYSmartSensorのログにします。
 */
public class YSSensBeaconer {
	private final String spaceId;

	/**
	 * @param context アプリのContext
	 * @param name 未使用
	 * @param spaceId ログのSpaceID（数字）
	 */
	public YSSensBeaconer(Context context, String name, String spaceId) {
		this.spaceId = spaceId;
	}

	public boolean doEventBeacon(String eventName, HashMap<String, String> params) {
		// spaceId is parsed on every call, so a non-numeric value throws NumberFormatException
		// here and not in the constructor.
		return YSmartSensor.getInstance().logEvent(eventName, Long.valueOf(spaceId).longValue(), toPageParams(params));
	}

	public boolean doViewBeacon(String name, YSSensList links, HashMap<String, String> params) {
		return YSmartSensor.getInstance().logView(name, Long.valueOf(spaceId).longValue(), toPageParams(params), new LinkInfo(links));
	}

	private static YSSensPageParams toPageParams(HashMap<String, String> params) {
		YSSensPageParams pParam = new YSSensPageParams();
		// A null params map throws NullPointerException here, and an empty map gives empty page
		// params.
		for (Map.Entry<String, String> e : params.entrySet()) {
			pParam.put(e.getKey(), e.getValue());
		}
		return pParam;
	}
}
