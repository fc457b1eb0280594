/*
 * Holds an error message and URL read from a JSON object; a missing key becomes an empty string
 * because optString is used.
 */
package jp.co.dalrizo.openrec.entity;

import java.io.Serializable;

import org.json.JSONObject;

public class ErrorInfo implements Serializable {
	private String errorMessage;
	private String errorUrl;

	public static ErrorInfo from(JSONObject errorJsonObject) {
		return new ErrorInfo(
				errorJsonObject.optString("error_message"),
				errorJsonObject.optString("error_url")
		);
	}

	public ErrorInfo(String errorMessage, String errorUrl) {
		this.errorMessage = errorMessage;
		this.errorUrl = errorUrl;
	}
}
