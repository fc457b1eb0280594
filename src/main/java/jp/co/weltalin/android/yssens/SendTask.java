/*
 * Carries one batch of read logs and their row IDs to a Runnable, so that LogSender.sendAndDiscard
 * can send them off the caller's thread.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 送信スレッドでログを送信し、成功したら削除します。
 */
class SendTask implements Runnable {
	private final LogSender sender;
	private final JSONArray logArray;
	private final ArrayList deletePrivateUse;

	SendTask(LogSender sender, JSONArray logArray, ArrayList deletePrivateUse) {
		this.sender = sender;
		this.logArray = logArray;
		this.deletePrivateUse = deletePrivateUse;
	}

	public void run() {
		sender.sendAndDiscard(logArray, deletePrivateUse);
	}
}
