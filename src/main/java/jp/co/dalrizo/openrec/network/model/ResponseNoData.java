/*
 * Holds the status and error fields of a reply whose payload is not read. The class has getters
 * only.
 */
package jp.co.dalrizo.openrec.network.model;

/**
 * data を読まないレスポンス (status, error_message, error_url)
 */
public class ResponseNoData {

	private String status;

	private String errorMessage;

	private String errorUrl;

	public String getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorUrl() {
		return errorUrl;
	}
}
