package jp.co.dalrizo.openrec.network.model;

import android.content.Context;

import java.util.Map;

/**
 * A queued request carries either a dataMap or a dataString, never both, and either may be null.
 */
public class RequestData {

	public Context con;

	public int method;

	public int type;

	public String url;

	public Map<String, String> dataMap;

	public String dataString;

	/**
	 * @param con
	 * @param method
	 * @param type
	 * @param url
	 * @param dataMap
	 */
	public RequestData(Context con, int method, int type, String url, Map<String, String> dataMap) {
		super();
		this.con = con;
		this.method = method;
		this.type = type;
		this.url = url;
		this.dataMap = dataMap;
		this.dataString = null;
	}

	/**
	 * @param method
	 * @param type
	 * @param url
	 * @param dataString
	 */
	public RequestData(int method, int type, String url, String dataString) {
		// con stays null here, so header building runs without a Context.
		super();
		this.method = method;
		this.type = type;
		this.url = url;
		this.dataMap = null;
		this.dataString = dataString;
	}

	/**
	 * @param con
	 * @param method
	 * @param type
	 * @param url
	 */
	public RequestData(Context con, int method, int type, String url) {
		super();
		this.con = con;
		this.method = method;
		this.type = type;
		this.url = url;
		this.dataMap = null;
		this.dataString = null;
	}

	/**
	 * Equality depends on type, method, URL and data, so only requests that match in all of these
	 * count as duplicates in the queue. hashCode is not overridden, so this type must not be used
	 * as a hash key.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof RequestData) {
			RequestData data = (RequestData)o;
			if (this.type == data.type && this.method == data.method && same(this.url, data.url)
					&& same(this.dataMap, data.dataMap) && same(this.dataString, data.dataString)) return true;
		}
		return false;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
