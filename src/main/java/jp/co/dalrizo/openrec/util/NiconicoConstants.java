/*
 * Holds a path name and the resource id, not the text, of an API host string.
 */
package jp.co.dalrizo.openrec.util;

public class NiconicoConstants {
    public static final String NICO_LAST_MOVIE_PATH = "nicolastmovie";
    public static final int NICO_API_HOST = jp.co.dalrizo.openrec.R.string.nico_api_host;
}
