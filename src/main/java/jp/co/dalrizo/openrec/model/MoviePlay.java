/*
 * Plain serializable value holder for one movie entry: link, title, counters, identifiers, image
 * references, install and schema strings, plus a screen orientation. Fields are filled one by one
 * through setters with no validation, so any of them can be null. toString prints every field for
 * logging.
 */
package jp.co.dalrizo.openrec.model;

import java.io.Serializable;

public class MoviePlay implements Serializable {

    private String url;
    private String title;
    /**
     * Counts are kept as strings exactly as received; nothing here parses them, so any formatting
     * stays as the caller supplied it.
     */
    private String viwers;
    private String cool;
    private String reboost;
    private String movieId;
    private String thumbnail;
    private String schema;
    private String install;
    private String gameIcon;
    /**
     * Null until setOrientation is called; there is no default orientation.
     */
    private Orientation orientation;

    /**
     * Only two values, but the field holding one may still be null.
     */
    public enum Orientation {
        LANDSCAPE, PORTRAIT;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getViwers() {
        return viwers;
    }

    public void setViwers(String viwers) {
        this.viwers = viwers;
    }

    public String getCool() {
        return cool;
    }

    public void setCool(String cool) {
        this.cool = cool;
    }

    public String getReboost() {
        return reboost;
    }

    public void setReboost(String reboost) {
        this.reboost = reboost;
    }

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getInstall() {
        return install;
    }

    public void setInstall(String install) {
        this.install = install;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Quotes every string field, so a null shows as 'null' and an empty value as ''.
     */
    @Override
    public String toString() {
        return "MoviePlay{" +
                "url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", viwers='" + viwers + '\'' +
                ", cool='" + cool + '\'' +
                ", reboost='" + reboost + '\'' +
                ", movieId='" + movieId + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", schema='" + schema + '\'' +
                ", install='" + install + '\'' +
                ", gameIcon='" + gameIcon + '\'' +
                ", orientation=" + orientation +
                '}';
    }
}
