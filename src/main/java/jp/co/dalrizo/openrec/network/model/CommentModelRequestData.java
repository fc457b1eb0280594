package jp.co.dalrizo.openrec.network.model;

import android.content.Context;

import java.util.Map;

import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;

/**
 * The listener may be null. In that case CommentModelTask drops every result and error for this
 * request.
 */
public class CommentModelRequestData extends RequestData {

	public CommentModelTaskListener listener;

	/**
	 * @param con
	 * @param method
	 * @param type
	 * @param url
	 * @param dataMap
	 * @param listener
	 */
	public CommentModelRequestData(Context con, int method, int type, String url, Map<String, String> dataMap, CommentModelTaskListener listener) {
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
	public CommentModelRequestData(int method, int type, String url, String dataString, CommentModelTaskListener listener) {
		// This constructor leaves con null. getHeaders then receives a null Context when it reads
		// login info and the app key.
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
	public CommentModelRequestData(Context con, int method, int type, String url, CommentModelTaskListener listener) {
		super(con, method, type, url);
		this.listener = listener;
	}
}
