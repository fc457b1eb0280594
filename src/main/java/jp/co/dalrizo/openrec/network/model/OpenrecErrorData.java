/*
 * Holds an error message and the URL it belongs to; both are set only in the constructor and read
 * through getters.
 */
package jp.co.dalrizo.openrec.network.model;

/**
 * APIが返したエラーのメッセージとURL
 */
public class OpenrecErrorData {

	private String message;

	private String url;

	public OpenrecErrorData(String message, String url) {
		this.message = message;
		this.url = url;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
