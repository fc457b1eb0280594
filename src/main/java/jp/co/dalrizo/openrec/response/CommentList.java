/*
 * Serializable page of comments with its lastTimeStamp string. Both have getters and setters and
 * stay null until set.
 */
package jp.co.dalrizo.openrec.response;

import java.io.Serializable;
import java.util.List;

/**
 * コメント一覧と、次のページを取るための last_time_stamp
 */
public class CommentList implements Serializable {

	private List<Comment> comments;
	private String lastTimeStamp;

	public List<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public String getLastTimeStamp() {
		return lastTimeStamp;
	}

	public void setLastTimeStamp(String lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
	}
}
