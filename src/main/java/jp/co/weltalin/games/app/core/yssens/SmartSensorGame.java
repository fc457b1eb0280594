/*
 * Builds fixed "key=value;..." strings for the bridge to parse and sends them as named beacons.
 * Init must come first: it starts the bridge and sends a view beacon for a top page, linked to a
 * start button and tagged with the package name and the partner label.
 */
package jp.co.weltalin.games.app.core.yssens;

import android.content.Context;

public class SmartSensorGame {
	/***********************
	 ***** Interface ******
	 **********************/

	public static void Init(Context activity, String spaceId, String partnerLabel, boolean isDebug) {
		SmartSensorBridge.init(activity, spaceId, isDebug);

		String linkStr = "title=strt_btn";
		String serviceName = activity.getPackageName();
		// For example, package "com.example.game" and label "p1" give
		// "service=com.example.game;pagetype=top;device=smartphone;prtnr=p1"; an empty label
		// leaves "prtnr=", which the parser drops.
		String paramsStr = "service=" + serviceName + ";pagetype=top;device=smartphone;prtnr=" + partnerLabel;

		SmartSensorBridge.doViewBeacon(linkStr, paramsStr);
	}

	public static void InstallEvent() {
		String eventName = "install";
		// An empty params string gives an empty map, so the event carries only its name.
		String paramsStr = "";
		SmartSensorBridge.doEventBeacon(eventName, paramsStr);
	}

	public static void StartEvent() {
		String eventName = "start";
		String paramsStr = "";
		SmartSensorBridge.doEventBeacon(eventName, paramsStr);
	}

	public static void PurchaseEvent(int price, String itemId) {
		String eventName = "purchase";
		// For example, price 120 and item "gem" give "cvprc=120;cvitm=gem"; an itemId that
		// contains ';' or '=' is split or dropped by the bridge's parser.
		String paramsStr = "cvprc=" + String.valueOf(price) + ";" + "cvitm=" + itemId; 
		SmartSensorBridge.doEventBeacon(eventName, paramsStr);
	}

	public static void GetGameMoneyEvent(int gameMoneyPurchased, int gameMoneyFree, String source) {
		String eventName = "getmoney";
		// Purchased and free amounts go under separate keys; for example, 100, 20 and "shop" give
		// "cvprc_p=100;cvprc_f=20;cvitm=shop".
		String paramsStr = "cvprc_p=" + String.valueOf(gameMoneyPurchased) +
						   ";" +
						   "cvprc_f=" + String.valueOf(gameMoneyFree) +
						   ";" +
						   "cvitm=" + source; 
		SmartSensorBridge.doEventBeacon(eventName, paramsStr);
	}

	public static void UseGameMoneyEvent(int gameMoneyPurchased, int gameMoneyFree, String usage) {
		String eventName = "usemoney";
		String paramsStr = "cvprc_p=" + String.valueOf(gameMoneyPurchased) +
						   ";" +
						   "cvprc_f=" + String.valueOf(gameMoneyFree) +
						   ";" +
						   "cvitm=" + usage;
		SmartSensorBridge.doEventBeacon(eventName, paramsStr);
	}
}
