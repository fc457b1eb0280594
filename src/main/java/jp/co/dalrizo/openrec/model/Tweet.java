/*
 * Serializable value holder for one post with its text, timestamps, and reboost and cool counts
 * and flags. Values are filled through setters and read back unchanged, and toString prints all
 * eight fields.
 */
package jp.co.dalrizo.openrec.model;

import java.io.Serializable;

public class Tweet implements Serializable {

	private String tweetId;			// ツイートID
	/**
	 * Dates are kept as strings with no parsing here, so their format is whatever the setter
	 * received.
	 */
	private String creDt;			// 投稿日時
	private String reboostDt;		// ReBoost日時
	private String content;			// 本文
	/**
	 * Boxed Integer counts start null, which stays distinct from an explicit count of zero, while
	 * the boolean flags start false.
	 */
	private Integer reboostCount;	// ReBoost数
	private boolean reboostFlag;	// ReBoostフラグ
	private Integer coolCount;		// Cool数
	private boolean coolFlag;		// Coolフラグ

	public String getTweetId() {
		return tweetId;
	}

	public void setTweetId(String tweetId) {
		this.tweetId = tweetId;
	}

	public String getCreDt() {
		return creDt;
	}

	public void setCreDt(String creDt) {
		this.creDt = creDt;
	}

	public String getReboostDt() {
		return reboostDt;
	}

	public void setReboostDt(String reboostDt) {
		this.reboostDt = reboostDt;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getReboostCount() {
		return reboostCount;
	}

	public void setReboostCount(Integer reboostCount) {
		this.reboostCount = reboostCount;
	}

	public boolean isReboostFlag() {
		return reboostFlag;
	}

	public void setReboostFlag(boolean reboostFlag) {
		this.reboostFlag = reboostFlag;
	}

	public Integer getCoolCount() {
		return coolCount;
	}

	public void setCoolCount(Integer coolCount) {
		this.coolCount = coolCount;
	}

	public boolean isCoolFlag() {
		return coolFlag;
	}

	public void setCoolFlag(boolean coolFlag) {
		this.coolFlag = coolFlag;
	}

    /**
     * Counts print as null when they were never set.
     */
    @Override
    public String toString() {
        return "Tweet{" +
                "tweetId='" + tweetId + '\'' +
                ", creDt='" + creDt + '\'' +
                ", reboostDt='" + reboostDt + '\'' +
                ", content='" + content + '\'' +
                ", reboostCount=" + reboostCount +
                ", reboostFlag=" + reboostFlag +
                ", coolCount=" + coolCount +
                ", coolFlag=" + coolFlag +
                '}';
    }
}
