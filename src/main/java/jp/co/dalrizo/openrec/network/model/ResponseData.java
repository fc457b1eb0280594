/*
 * Generic holder of one API reply: a status string, a payload of type T, and an error message and
 * URL. Status, data and error message have setters, but errorUrl has only a getter in this class.
 */
package jp.co.dalrizo.openrec.network.model;

/**
 * APIのレスポンス {"status", "data", "error_message", "error_url"}
 */
public class ResponseData<T> {

	private String status;

	private T data;

	private String errorMessage;

	private String errorUrl;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorUrl() {
		return errorUrl;
	}
}
