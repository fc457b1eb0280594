/*
 * Serializable record of one comment: its id, its delete and ownership flags kept as ints, the
 * author's icon, nickname and profile link, the text, the app name and a time string. All fields
 * are private, with getters only.
 */
package jp.co.dalrizo.openrec.response;

import java.io.Serializable;

/**
 * コメント1件
 */
public class Comment implements Serializable {

	private long commentId;
	private int canDelFlg;
	private int isMine;
	private String iconFile;
	private String nickName;
	private String comment;
	private String appName;
	private String timeAgo;
	private String profileUrl;

	public long getCommentId() {
		return commentId;
	}

	public int getCanDelFlg() {
		return canDelFlg;
	}

	public int getIsMine() {
		return isMine;
	}

	public String getIconFile() {
		return iconFile;
	}

	public String getNickName() {
		return nickName;
	}

	public String getComment() {
		return comment;
	}

	public String getAppName() {
		return appName;
	}

	public String getTimeAgo() {
		return timeAgo;
	}

	public String getProfileUrl() {
		return profileUrl;
	}
}
