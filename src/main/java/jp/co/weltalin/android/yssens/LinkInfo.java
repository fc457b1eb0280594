/*
 * Wraps a list of link modules so a view log record can carry it as a JSON array.
 */
package jp.co.weltalin.android.yssens;

import org.json.JSONArray;

/**
 * ビューログのリンク情報
 */
class LinkInfo {
	private final YSSensList list;

	LinkInfo(YSSensList list) {
		this.list = list;
	}

	Object toJson() {
		return new JSONArray(list);
	}
}
