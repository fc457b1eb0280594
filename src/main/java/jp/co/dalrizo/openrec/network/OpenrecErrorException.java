/*
 * Checked failure of an API request that holds the HTTP code, message and URL in public fields;
 * super() gets no message, so callers read the message field rather than getMessage().
 */
package jp.co.dalrizo.openrec.network;

public class OpenrecErrorException extends Exception {

	public int httpResponseCode;

	public String url;

	public String message;

	public Exception original;

	public static final int RESPONSE_CODE_UNKNOWN = -1;

	public OpenrecErrorException(int responseCode, String message, String url) {
		super();
		this.httpResponseCode = responseCode;
		this.message = message;
		this.url = url;
		this.original = null;
	}

	public OpenrecErrorException(Exception e, String url) {
		super();
		this.httpResponseCode = RESPONSE_CODE_UNKNOWN;
		this.message = e.getMessage();
		this.url = url;
		this.original = e;
	}

}
