/*
 * Callbacks for one page-view request, all called on its request thread.
 */
package jp.co.weltalin.android.yssens;

/**
 * ページビューリクエストの結果を受け取ります。
 */
public interface YSSensPvRequestListener {
	void requestStart();

	void requestSuccess();

	void requestFail(YSSensPvRequestErrorInfo e);
}
