package jp.co.dalrizo.openrec.network.model;

import android.content.Context;

import java.util.Map;

import jp.co.dalrizo.openrec.network.listener.ResultRequestListener;

/**
 * The listener may be null. ResultRequestTask then drops the result.
 */
public class ResultRequestData extends RequestData {

	public ResultRequestListener listener;

	/**
	 * @param con
	 * @param method
	 * @param type
	 * @param url
	 * @param dataMap
	 * @param listener 
	 */
	public ResultRequestData(Context con, int method, int type, String url, Map<String, String> dataMap, ResultRequestListener listener) {
		super(con, method, type, url, dataMap);
		this.listener = listener;
	}

	/**
	 * @param method
	 * @param type
	 * @param url
	 * @param dataString
	 * @param listener
	 */
	public ResultRequestData(int method, int type, String url, String dataString, ResultRequestListener listener) {
		// con stays null, as it does in the RequestData constructor this calls.
		super(method, type, url, dataString);
		this.listener = listener;
	}

	/**
	 * @param con
	 * @param method
	 * @param type
	 * @param url
	 * @param listener
	 */
	public ResultRequestData(Context con, int method, int type, String url, ResultRequestListener listener) {
		super(con, method, type, url);
		this.listener = listener;
	}
}
