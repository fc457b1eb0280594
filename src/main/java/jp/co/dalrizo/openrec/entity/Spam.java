/*
 * Serializable holder for one spam id; the no-argument constructor sets it to -1 rather than 0.
 */
package jp.co.dalrizo.openrec.entity;

import java.io.Serializable;

public class Spam implements Serializable {

	private int spamId;

	public Spam() {
		this.spamId = -1;
	}

	public Spam(int spamId) {
		this.spamId = spamId;
	}

	public int getSpamId() {
		return spamId;
	}

	public void setSpamId(int spamId) {
		this.spamId = spamId;
	}
}
