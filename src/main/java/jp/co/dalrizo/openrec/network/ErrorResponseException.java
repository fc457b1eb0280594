/*
 * Checked exception carrying the server's ErrorInfo so that ApiFetchTask can route it to
 * postException.
 */
package jp.co.dalrizo.openrec.network;

import jp.co.dalrizo.openrec.entity.ErrorInfo;

public class ErrorResponseException extends Exception {

	public ErrorResponseException(ErrorInfo info) {
		mErrorInfo = info;
	}

	/**
	 * getErrorInfo() returns null.
	 */
	public ErrorResponseException() {
	}

	public ErrorInfo getErrorInfo() {
		return mErrorInfo;
	}

	private ErrorInfo mErrorInfo;
}
