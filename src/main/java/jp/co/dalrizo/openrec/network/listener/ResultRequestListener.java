package jp.co.dalrizo.openrec.network.listener;

/**
 * Called from the worker thread. onResponse receives the response status string as its message.
 */
public interface ResultRequestListener {

	/**
	 * 何かしらのエラー
	 */
	public void onError(int requestType, String message, String url);

	/**
	 * レスポンス
	 * @param requestType
	 * @param message
	 */
	public void onResponse(int requestType, String message);

}
