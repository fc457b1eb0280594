/*
 * Holds the OAuth scope list requested for YouTube access: a single full YouTube scope.
 */
package jp.co.dalrizo.openrec.util;

import com.google.api.services.youtube.YouTubeScopes;

/**
 * YouTube へのアップロードと videos.list に要るスコープ
 */
public class GoogleAuthConst {

    public static final String[] SCOPES = {YouTubeScopes.YOUTUBE};
}
