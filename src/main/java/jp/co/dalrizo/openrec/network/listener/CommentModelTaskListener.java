package jp.co.dalrizo.openrec.network.listener;

import jp.co.dalrizo.openrec.response.ApiResponse;
import jp.co.dalrizo.openrec.response.Comment;
import jp.co.dalrizo.openrec.response.CommentList;

/**
 * The callbacks come from the worker thread of OpenrecApiTask, not the main thread. onError
 * receives the request type as errorType.
 */
public interface CommentModelTaskListener {

	/**
	 * 通信エラー
	 * @param errorType
	 * @param message
	 * @param url
	 */
	public void onError(int errorType, String message, String url);

	/**
	 * コメント一覧取得
	 * @param cl
	 */
	public void onListResponse(CommentList cl);

	/**
	 * コメント送信
	 * @param comment
	 */
	public void onAddResponse(Comment comment);

	/**
	 * コメント削除
	 * @param ar
	 */
	public void onDelResponse(ApiResponse ar);

	/**
	 * コメント通報
	 * @param ar
	 */
	public void onReportResponse(ApiResponse ar);

}
