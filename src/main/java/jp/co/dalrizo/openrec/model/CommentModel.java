/*
 * Builds requests for the comment API and queues them on one CommentModelTask held by the
 * instance; results reach the caller through the given CommentModelTaskListener. Each endpoint URL
 * is the api_host string resource followed by a mobile_api/comment path. Listing puts its
 * parameters in the query string, while add, delete and report pass a parameter map. A boolean
 * movie-login flag is also kept in the default SharedPreferences.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;
import jp.co.dalrizo.openrec.network.model.CommentModelRequestData;
import jp.co.dalrizo.openrec.network.task.CommentModelTask;

public class CommentModel {
    private Context mContext;
    private CommentModelTask mApiTask;

    private static final String PREF_MOVIE_LOGIN = "movie_login";

    public CommentModel(Context context) {
        super();
        mContext = context;
        mApiTask = new CommentModelTask();
    }

    /**
     * Returns true once the request is queued; it does not say whether the request succeeded. A
     * null lastTimeStamp leaves out the last_time_stamp parameter, while sort is always appended
     * and all values are URL-encoded by Uri.Builder.
     */
    public boolean fetchCommentList(long movieId, String sort, String lastTimeStamp, CommentModelTaskListener listener) {
        String url = mContext.getString(R.string.api_host) + "mobile_api/comment/list";
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        uriBuilder.appendQueryParameter("movie_id", Long.toString(movieId));
        uriBuilder.appendQueryParameter("sort", sort);
        if (lastTimeStamp != null) {
            uriBuilder.appendQueryParameter("last_time_stamp", lastTimeStamp);
        }

        url = uriBuilder.build().toString();

        CommentModelRequestData requestData = new CommentModelRequestData(mContext, 1,
                0, url, listener);

        mApiTask.addTaskData(requestData);

        return true;
    }

    /**
     * Sends movie_id and comment in a parameter map rather than in the URL; like the other request
     * methods it always returns true.
     */
    public boolean addComment(long movieId, String comment, CommentModelTaskListener listener) {
        String url = mContext.getString(R.string.api_host) + "mobile_api/comment/add";
        Map<String, String> params = new HashMap<String, String>();
        params.put("movie_id", Long.toString(movieId));
        params.put("comment", comment);

        CommentModelRequestData requestData = new CommentModelRequestData(mContext, 2,
                1, url, params, listener);

        mApiTask.addTaskData(requestData);

        return true;
    }

    public boolean delComment(long commentId, CommentModelTaskListener listener) {
        String url = mContext.getString(R.string.api_host) + "mobile_api/comment/del";
        Map<String, String> params = new HashMap<String, String>();
        params.put("comment_id", Long.toString(commentId));

        CommentModelRequestData requestData = new CommentModelRequestData(mContext, 2,
                2, url, params, listener);

        mApiTask.addTaskData(requestData);

        return true;
    }

    /**
     * Same request shape as delComment; only the path and the numeric argument passed to
     * CommentModelRequestData differ.
     */
    public boolean reportComment(long commentId, CommentModelTaskListener listener) {
        String url = mContext.getString(R.string.api_host) + "mobile_api/comment/report";
        Map<String, String> params = new HashMap<String, String>();
        params.put("comment_id", Long.toString(commentId));

        CommentModelRequestData requestData = new CommentModelRequestData(mContext, 2,
                3, url, params, listener);

        mApiTask.addTaskData(requestData);

        return true;
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * apply writes to disk asynchronously, but isMovieLogin calls that follow in the same process
     * see the new value at once.
     */
    public void setMovieLogin(boolean isLogin) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_MOVIE_LOGIN, isLogin);
        editor.apply();
    }

    /**
     * Returns false when the flag has never been stored.
     */
    public boolean isMovieLogin() {
        return getSharedPreferences().getBoolean(PREF_MOVIE_LOGIN, false);
    }
}
