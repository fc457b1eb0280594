/*
 * Carries a page-view failure text: either "HTTP " plus the status, or a stack trace.
 */
package jp.co.weltalin.android.yssens;

/**
 * ページビューリクエストの失敗内容
 */
public class YSSensPvRequestErrorInfo {
	private final String message;

	YSSensPvRequestErrorInfo(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
