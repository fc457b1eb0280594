/*
 * Holds one video's listing data, including ids, dates, thumbnail, game name, view count, and
 * reboost and cool counts with their on/off states, as plain get/set properties. Serializable lets
 * a Movie be passed whole, since every field is a String, Integer or boolean.
 * getGameNameForSingleLine is the only member that derives a value instead of returning a field.
 */
package jp.co.dalrizo.openrec.model;

import java.io.Serializable;

/**
 * The counts are Integer and may be null when unset, while the two flags are primitive and default
 * to false.
 */
public class Movie implements Serializable {

	/** 動画ID */
	private String movieId;
	/** 登録日時 */
	private String creDt;
    /** Reboost日時 */
    private String reboostDt;
    /** サムネイルファイル名 */
    private String thmbnailUrl;
    /** ゲーム名 */
    private String gameName;
    /** 動画の視聴数 */
    private String viewers;
    /** reboost済みの動画Reboost数 */
    private Integer reboostCount;
    /** 動画のReboost状態 */
    private boolean reboostFlag;
    /** 動画のcool済みの動画cool数 */
    private Integer coolCount;
    /** 動画のcool状態 */
    private boolean coolFlag;

	/**
	 * Returns only the first line of the game name, for example "Foo\nBar" gives "Foo"; a name
	 * with no newline comes back whole, and null stays null.
	 */
	public String getGameNameForSingleLine() {
		
		return (gameName == null) ? null : gameName.split("\n")[0];
		
	}
	
	public String getMovieId() {
		return movieId;
	}

	public void setMovieId(String movieId) {
		this.movieId = movieId;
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

    public String getThmbnailUrl() {
        return thmbnailUrl;
    }

    public void setThmbnailUrl(String thmbnailUrl) {
        this.thmbnailUrl = thmbnailUrl;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getViewers() {
        return viewers;
    }

    public void setViewers(String viewers) {
        this.viewers = viewers;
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
     * Lists every field by name, with the string fields quoted, for logging.
     */
    @Override
    public String toString() {
        return "Movie{" +
                "movieId='" + movieId + '\'' +
                ", creDt='" + creDt + '\'' +
                ", reboostDt='" + reboostDt + '\'' +
                ", thmbnailUrl='" + thmbnailUrl + '\'' +
                ", gameName='" + gameName + '\'' +
                ", viewers='" + viewers + '\'' +
                ", reboostCount=" + reboostCount +
                ", reboostFlag=" + reboostFlag +
                ", coolCount=" + coolCount +
                ", coolFlag=" + coolFlag +
                '}';
    }
}
