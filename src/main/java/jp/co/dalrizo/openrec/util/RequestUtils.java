package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.dalrizo.openrec.R;
import jp.co.dalrizo.openrec.model.Data;
import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.model.MoviePlay;
import jp.co.dalrizo.openrec.service.AmazonS3NetworkService;
import jp.co.dalrizo.openrec.service.NiconicoUploadService;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static and the private constructor prevents instances; the static fields
 * recx_csrf_cookie and sUserAgent are shared by all requests made through this class.
 */
public class RequestUtils {

    public static final String NOTIFY_UPLOAD_STATUS_TPY_SUCCESS = "2";
    public static final String NOTIFY_UPLOAD_STATUS_TPY_FAILED = "3";

    // ランキングの種類
    public static enum SelectedType {
        /**
         * The string carried by each constant is what allVideo sends as the "type" form field, so
         * COOL is sent as "cool".
         */
        BEST("best"),
        NEW("new"),
        COOL("cool");

        private String value;

        SelectedType(String value) {
            this.value = value;
        }

        /**
         * Though private, toValue can still be called from allVideo because an enclosing class can
         * reach the private members of its nested types.
         */
        private String toValue() {
            return value;
        }
    }

    // APIの種類
    public enum VideoType {
        /**
         * The int from getIntValue is what the reflective upload callbacks pass on, so progress
         * for an OPENREC upload reaches the host as 1 and for a NICONICO upload as 3.
         */
        OPENREC(1),
        YOUTUBE(2),
        NICONICO(3);

        private final int intValue;

        VideoType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }

    private static final String TAG = RequestUtils.class.getSimpleName();
    /**
     * Responses are read with optInt("status"), which yields 0 when the key is missing or not a
     * number, so a JSON body without a status is treated the same as this success value.
     */
    public static final int REQUEST_SUCCESS_STATUS = 0;
    /**
     * Filled by setCookies whenever the WebView cookie jar holds a cookie named recx_csrf_cookie,
     * and read by updateUserIcon as its CSRF form field; it stays empty until such a cookie has
     * been seen.
     */
    private static String recx_csrf_cookie = "";

    // PreferenceにSDKで取得した情報を保持する際に使うキー
    private static final String PROPERTY_NICKNAME = "nickname";
    private static final String PROPERTY_LEVEL = "level";
    private static final String PROPERTY_PLAYER_ID = "player_id";
    private static final String PROPERTY_MODEL_RESET= "reset";

    /**
     * Null until prepare runs; after that the same string is reused for every request, so the
     * WebView it comes from is built at most once per prepare call.
     */
    private static String sUserAgent;

    /**
     * Lets callers catch one checked type; the request methods wrap IOException and JSONException
     * in it, so the message is either the HTTP status text built in a handler or the server's
     * error_message.
     */
    public static class NetworkException extends Exception {
        public NetworkException(String detailMessage) {
            super(detailMessage);
        }

        public NetworkException(String detailMessage, Exception e) {
            super(detailMessage, e);
        }
    }

    private RequestUtils() {
    }

    /**
     * 追加のヘッダを取得する
     *
     * @param context
     * @return
     */
    public static Header[] getAdditionalHeader(Context context) {
        LoginUserInfo loginUserInfo = LoginUserInfo.getInstance(context.getApplicationContext());
        String uuid = loginUserInfo.getUuid();
        String key = RequestUtils.getAppKey(context);
        String userToken = loginUserInfo.getUserToken();

        // Uuid is added even when null, while Token and Random are added only when a user token
        // exists; the resulting array therefore has three or five headers.
        List<Header> headers = new ArrayList<Header>();

        // uuidはnullも許容
        headers.add(new BasicHeader("Uuid", uuid));
        headers.add(new BasicHeader("Key", key));
        headers.add(new BasicHeader("sdk-ver", ExternalCall.getVersion(context)));

        // tokenはnull以外の場合のみヘッダにセットする
        if (userToken != null) {
            // Token is the lowercase hex SHA-1 of 20 random capital letters followed by the user
            // token, and Random carries those letters, so the user token itself never appears in
            // the headers. A new salt is drawn on each call, so two requests send different Token
            // values.
            String randomString = RequestUtils.randomString(20);
            String encrypt = RequestUtils.sha1(randomString + userToken);

            headers.add(new BasicHeader("Token", encrypt));
            headers.add(new BasicHeader("Random", randomString));
        }

        return headers.toArray(new Header[0]);
    }

    /**
     * SNS投稿の実行
     *
     * @param context
     * @param webUrl
     * @param shareType
     * @return
     * @throws IOException
     */
    public static String requestSns(final Context context, final String webUrl, final String shareType)
            throws IOException {

        // Posts share_type to the given URL and expects a redirect instead of JSON; the redirect
        // target is the method's result.
        HttpPost httpPost = new HttpPost(webUrl);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

        // 共有するタイプを設定
        httpParams.add(new BasicNameValuePair("share_type", shareType));
        httpPost.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);
        // Turning off redirect following makes the 302 reach the handler with its Location header
        // intact; with the default handler the client would follow it and the Location value would
        // be lost.
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });

        return httpClient.execute(httpPost, new ResponseHandler<String>() {

            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 302 is a failure: the body is read, replaced by
                // error_message when it parses as JSON with a non-zero status, and thrown as an
                // IOException. A body that is not JSON is kept raw in the exception text.
                if (statusCode != 302) {
                    String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
                    try {
                        JSONObject jsonbody = new JSONObject(ret);
                        int status = jsonbody.getInt("status");
                        // ステータスコード0以外の場合エラー
                        if (status != 0) {
                            ret = jsonbody.getString("error_message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    LogUtils.LOGD(TAG, "response string = " + ret);
                    throw new IOException("response string = " + ret);
                }
                // Cookies are copied back to the WebView only on the 302 path, before the Location
                // value is read and returned.
                saveCookies(context, httpClient);

                Header toHeader = response.getFirstHeader("Location");
                return toHeader.getValue();
            }
        });
    }

    /**
     * ユーザーひもづけ
     *
     * @param context
     * @param uuid
     * @return APIレスポンスのdata内に特に意味のない数値があればそれを取得します。なければnull。
     */
    public static JSONObject registerUser(final Context context, final String uuid)
            throws NetworkException {

        // Unlike the other API calls, the headers are built by hand here: there is no Token or
        // Random, and Uuid is sent only when non-null, alongside the OS and SDK versions.
        String url = context.getString(R.string.api_host) + "mobile_api/create_recxuser_2";

        HttpPost httpPost = new HttpPost(url);
        if (uuid != null) {
            httpPost.addHeader("Uuid", uuid);
        }
        httpPost.addHeader("Key", getAppKey(context));
        httpPost.addHeader("Os-version", Integer.toString(DeviceUtil.getOsVersion()));
        httpPost.addHeader("Sdk-version", context.getString(R.string.sdk_version));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // TODO: SDKから渡せる情報のみセットする
        params.add(new BasicNameValuePair("nickname", RequestUtils.getPrefNickname(context)));
        params.add(new BasicNameValuePair("level", Integer.toString(RequestUtils.getPrefLevel(context))));
        params.add(new BasicNameValuePair("player_id", RequestUtils.getPrePlayerId(context)));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
                    return ret;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);
            int status = jsonbody.optInt("status");
            // Failure here is judged only by the JSON status; a missing status field counts as
            // success through optInt.
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            // The data object is optional: when it is missing or not an object, null is returned,
            // yet cookies are still saved because the request itself succeeded.
            JSONObject data = null;
            try {
                data = jsonbody.getJSONObject("data");
            } catch (JSONException e) {
                // nothing to do
            }

            saveCookies(context, httpClient);
            return data;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * 動画の情報をサーバーに送る
     *
     * @param context
     * @param params
     * @return
     */
    public static AmazonS3NetworkService.EntityS3 addMovieInfo(final Context context, final AmazonS3NetworkService.EntityS3 params)
            throws NetworkException {

        // Registers a recorded video's metadata and fills the server-assigned identifiers back
        // into the same params object, which is also the return value.
        String url = context.getString(R.string.api_host) + "mobile_api/add_movie_info_v4";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // Null title, comment and metaData are sent as empty strings; every other field is passed
        // to addTextBody as it stands.
        entityBuilder.addTextBody("title", (params.gameTitle == null) ? "" : params.gameTitle, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("introduction", (params.comment == null) ? "" : params.comment, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("play_time", params.videoDuration, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("share_to_youtube", (params.isShareToYoutube) ? "1" : "4", ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("share_to_nico", (params.isShareToNiconico) ? "1" : "4", ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("movie_type", "0", ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("width", params.gameVideoWidth, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("height", params.gameVideoHeight, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("level", params.level, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("score", params.score, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("meta_data", (params.metaData == null) ? "" : params.metaData, ContentType.create("text/plain", Consts.UTF_8));

        // The face-camera fields are sent only when a path was saved under
        // "openrec_facecam_movie_path" through savePath; with no stored path neither facecam_width
        // nor facecam_height appears in the body.
        String facecam_path = RequestUtils.getFilePath("openrec_facecam_movie_path", context);
        if (facecam_path != null) {
            // 顔カメラ動画のサイズが未設定の場合はサムネイルから取得する
            boolean put_VideoSize = true;
            try {
                // The stored size is kept only when both strings parse to positive integers.
                // Empty, zero, negative or non-numeric values (the NumberFormatException is
                // swallowed) leave put_VideoSize true, so "640" with "0" makes the size come from
                // the video frame instead.
                if ( !TextUtils.isEmpty(params.faceVideoWidth)
                        && Integer.parseInt(params.faceVideoWidth) > 0
                        && !TextUtils.isEmpty(params.faceVideoHeight)
                        && Integer.parseInt(params.faceVideoHeight) > 0) {
                    put_VideoSize = false;
                }
            } catch (Exception e) {
                // nothing to do
            }
            if (put_VideoSize) {
                // The size is read from the frame at the middle of the face video and written back
                // into params; when no frame comes back the original strings are sent unchanged.
                // The bitmap is recycled as soon as its dimensions are read.
                Bitmap bitmap = RequestUtils.getThumbnailBitmap(context, facecam_path);
                if (bitmap != null) {
                    params.faceVideoWidth = String.valueOf(bitmap.getWidth());
                    params.faceVideoHeight = String.valueOf(bitmap.getHeight());
                    bitmap.recycle();
                }
            }
            entityBuilder.addTextBody("facecam_width", params.faceVideoWidth, ContentType.create("text/plain", Consts.UTF_8));
            entityBuilder.addTextBody("facecam_height", params.faceVideoHeight, ContentType.create("text/plain", Consts.UTF_8));
        }

        httpPost.setEntity(entityBuilder.build());

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);
            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            // movie_id, game_title, reference_id and the data object itself are required, so a
            // missing one raises JSONException and then NetworkException; introduce and
            // nico_utf8mb4_unsupport_flg fall back to "" and 0.
            JSONObject data = jsonbody.getJSONObject("data");
            params.movieId = data.getString("movie_id");
            params.gameTitle = data.getString("game_title");
            params.reference_id = data.getString("reference_id");
            if (data.has("introduce")){
                // U+2028 line separators become ordinary newlines, so later text handling that
                // looks for "\n", such as getNicoEnableString, treats them as line breaks.
                params.introduce = data.getString("introduce").replaceAll("\u2028", "\n");
            }else{
                params.introduce = "";
            }
            if (data.has("nico_utf8mb4_unsupport_flg")){
                params.nico_utf8mb4_unsupport_flg = data.getInt("nico_utf8mb4_unsupport_flg");
            }else{
                params.nico_utf8mb4_unsupport_flg = 0;
            }
            saveCookies(context, httpClient);
            // Cookies are saved and the host's metadata is cleared through reflection only after
            // every field has been read, so a parse failure leaves the metadata in place.
            clearMetadata();

            return params;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * 全体ランキング取得
     *
     * @param context
     * @param selectedType
     * @return 動画のリストデータ、ユーザーデータ、リストの最後のID
     */
    public static Data allVideo(final Context context, SelectedType selectedType, int lastListId)
            throws NetworkException {

        String url = context.getString(R.string.api_host) + "mobile_api/all_video";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", selectedType.toValue()));
        // Both form values are strings; the list id goes as decimal text, for example 0 becomes
        // "0".
        params.add(new BasicNameValuePair("last_list_id", Integer.toString(lastListId)));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // 起きないはず
            throw new RuntimeException(e.getMessage(), e);
        }

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            saveCookies(context, httpClient);
            JSONObject jsonObj = jsonbody.optJSONObject("data");
            // With LOWER_CASE_WITH_UNDERSCORES, Gson maps a JSON key such as last_list_id onto a
            // Java field named lastListId. Null is returned when data is absent or not an object.
            Data data = (jsonObj == null) ? null : new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                    .fromJson(jsonObj.toString(), Data.class);
            return data;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * 動画再生情報の取得
     *
     * @param context
     * @param movie_id
     * @return
     */
    public static MoviePlay moviePlay(final Context context, final String movie_id) throws NetworkException {

        // movie_id is appended to the path as given, so it must already be safe to place in a URL
        // path.
        String url = context.getString(R.string.api_host) + "mobile_api/android_movie_play/" + movie_id;

        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeaders(getAdditionalHeader(context));

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpGet, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            saveCookies(context, httpClient);
            JSONObject jsonObj = jsonbody.optJSONObject("data");
            // Same snake_case-to-camelCase mapping as allVideo; a missing data object yields null
            // instead of an exception.
            MoviePlay play = (jsonObj == null) ? null : new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                    .fromJson(jsonObj.toString(), MoviePlay.class);
            return play;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    private static void entityLOGD(String header, final AmazonS3NetworkService.Entity in_entity){}

    /**
     * 動画アップロード終了を通知します
     * @param context
     * @param entity
     */
    public static boolean notifyUploadStatus(final Context context, final AmazonS3NetworkService.Entity entity) throws NetworkException {

        entityLOGD("notifyUploadStatus", entity);

        final String url = context.getString(R.string.api_host) + "mobile_api/notify_upload_status";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        // openrec ゲーム動画
        httpParams.add(new BasicNameValuePair("movie_id", String.valueOf(entity.movie_id)));
        httpParams.add(new BasicNameValuePair("ot_status", String.valueOf(entity.ot_status)));
        httpParams.add(new BasicNameValuePair("bt_status", String.valueOf(entity.bt_status)));
        httpParams.add(new BasicNameValuePair("st_status", String.valueOf(entity.st_status)));
        httpParams.add(new BasicNameValuePair("gv_status", String.valueOf(entity.gv_status)));

        httpParams.add(new BasicNameValuePair("reference_id", entity.reference_id));
        httpParams.add(new BasicNameValuePair("tags", entity.metaTags));

        /* face video がある場合 */
        if (entity.cv_status != -1) {
            httpParams.add(new BasicNameValuePair("cv_status", String.valueOf(entity.cv_status)));
            httpParams.add(new BasicNameValuePair("facecam_refer_id", entity.facecam_refer_id));
        }

        // audio
        if (entity.av_status != -1) {
            httpParams.add(new BasicNameValuePair("av_status", String.valueOf(entity.av_status)));
            httpParams.add(new BasicNameValuePair("voice_refer_id", entity.voice_refer_id));
        }

        httpParams.add(new BasicNameValuePair("twitter_flg", String.valueOf(entity.twitter_flg)));
        httpParams.add(new BasicNameValuePair("facebook_flg", String.valueOf(entity.facebook_flg)));
        if (entity.openrec_flg != -1 ) {
            httpParams.add(new BasicNameValuePair("openrec_flg", String.valueOf(entity.openrec_flg)));
        }
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    // Full progress for the OPENREC track is reported from inside the handler,
                    // only after a 200 arrives and before the body is read.
                    RequestUtils.onVideoUploadProgressed(String.valueOf(entity.movie_id), RequestUtils.VideoType.OPENREC, 100f);

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            // The body only has to be valid JSON; its status field is not checked, so any 200
            // response with parseable JSON returns true.
            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            saveCookies(context, httpClient);
            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * YouTube等への送信終了を通知する
     */
    public static boolean notifyUploadStatustpy(final Context context, final String movie_id, final String ytId, final String yt_status, final String nc_status)
            throws NetworkException {

        final String url = context.getString(R.string.api_host) + "mobile_api/notify_upload_status_tpy";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("movie_id", movie_id));
        // Each null argument is left out of the form entirely rather than sent empty, so a caller
        // can report YouTube and Niconico results in separate calls.
        if (ytId != null) {
            params.add(new BasicNameValuePair("youtube_id", ytId));
        }
        if (yt_status != null) {
            params.add(new BasicNameValuePair("youtube_status", yt_status));
        }
        if (nc_status != null) {
            params.add(new BasicNameValuePair("nico_status", nc_status));
        }

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            saveCookies(context, httpClient);
            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * 再生数インクリメント
     *
     * @param context
     * @param movie_id
     */
    public static boolean viewCountAdd(final Context context, final String movie_id) throws NetworkException {

        String url = context.getString(R.string.api_host) + "mobile_api/view_count_add";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // TODO: SDKから渡せる情報のみセットする
        params.add(new BasicNameValuePair("movie_id", movie_id));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            saveCookies(context, httpClient);
            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * 認証用URLを表示させる
     *
     * @param context
     * @param clientId
     */
    public static String nicoAuth(final Context context, final String clientId, final String authCodeUrl)
            throws IOException {
        // Null inputs become empty strings so the query can always be built; the recursive retry
        // below reuses these non-null copies.
        String cId = clientId != null ? clientId : "";
        String aUrl = authCodeUrl != null ? authCodeUrl : "";

        List<NameValuePair> requests = new ArrayList<NameValuePair>();
        requests.add(new BasicNameValuePair("client_id", cId));
        requests.add(new BasicNameValuePair("redirect_uri", aUrl));
        requests.add(new BasicNameValuePair("response_type", "code"));
        requests.add(new BasicNameValuePair("scope", "user user.videos.add"));

        // URLEncodedUtils.format percent-encodes the values and turns the space in the scope into
        // "+".
        String param = URLEncodedUtils.format(requests, "utf-8");

        HttpGet httpGet = new HttpGet(context.getString(NiconicoConstants.NICO_API_HOST) + "authorize?" + param);

        // セッションはCookieで管理する為必須
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        // True means a stored authorization code existed and Niconico cookies from the WebView
        // were attached, which decides whether a missing redirect is retried.
        final boolean setCookies = setNicoCookies(context, httpClient);
        // Redirects are not followed, so the Location header of the authorize response can be read
        // and returned.
        httpClient.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });
        return httpClient.execute(httpGet, new ResponseHandler<String>() {

            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 302) {
                }

                String ret;
                // With a Location header, the Niconico cookies are saved and that URL is returned.
                // Without one, if cookies were attached the stored code and tokens are cleared and
                // the request is repeated once: clearing removes the authorization code, so the
                // second setNicoCookies returns false and cannot recurse again. Otherwise null is
                // returned.
                Header toHeader = response.getFirstHeader("Location");
                if (toHeader != null) {
                    saveNicoCookies(context, httpClient);
                    ret = toHeader.getValue();
                } else if (setCookies) {
                    // 添付したCookieに問題があると考えられるためリトライ
                    clearNicoNicoPrefs(context);
                    ret = nicoAuth(context, cId, aUrl);
                } else {
                    ret = null;
                }

                return ret;
            }
        });

    }

    /**
     * 認証コードとアクセストークンと交換、保持する
     *
     * @param context
     */
    public static boolean nicoToken(final Context context, final String authcode, final String clientId, final String clientSecret,
                                    final String authCodeUrl)
            throws NetworkException {

        // Exchanges the authorization code for tokens with an authorization_code grant; the
        // redirect_uri must be the same one sent to nicoAuth.
        HttpPost httppost = new HttpPost(context.getString(NiconicoConstants.NICO_API_HOST) + "token");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        params.add(new BasicNameValuePair("redirect_uri", authCodeUrl));
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("code", authcode));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // The handler accepts any HTTP status, so failures show up only through the JSON
            // status or the missing token fields below.
            String body = httpClient.execute(httppost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            // トークンを含むためレスポンス全体はログに出さない
            LogUtils.LOGD(TAG, "response status = " + jsonbody.optInt("status"));

            // A missing status passes through optInt as 0, so the outcome depends on access_token
            // and refresh_token being present; getString throws JSONException when either is
            // absent.
            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            String accesstoken = jsonbody.getString("access_token");
            String refreshtoken = jsonbody.getString("refresh_token");

            // Both tokens go to preferences; nicoUploadAuth and the upload methods later read
            // "niconico_accesstoken" from there.
            setPrefToken(accesstoken, refreshtoken, context);
            // This client was never given WebView cookies, so saveCookies copies back only the
            // cookies it received whose domain matches the API host.
            saveCookies(context, httpClient);

            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * ニコニ動画へのアクセス許可
     *
     * @param context
     * @return
     */
    public static NiconicoUploadService.EntityNicoNico nicoUploadAuth(final Context context) throws NetworkException {
        // Authenticates with the stored access token as a Bearer header and parses the XML reply
        // into an EntityNicoNico.
        HttpPost httppost = new HttpPost(context.getString(R.string.nico_upload_host) + "auth");
        SharedPreferences app_prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String tk = app_prefs.getString("niconico_accesstoken", null);
        httppost.setHeader("Authorization", "Bearer " + tk);

        final NiconicoUploadService.EntityNicoNico entitiy = new NiconicoUploadService.EntityNicoNico();

        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            String body = httpClient.execute(httppost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            StringBuffer sb = new StringBuffer(body);

            //xml パース処理
            XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
            fact.setNamespaceAware(true);
            XmlPullParser xpp = fact.newPullParser();
            xpp.setInput(new StringReader(sb.toString()));

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    String test = xpp.getName();
                    if (test.equals("key")) {
                        // nextText reads the text of a simple element directly; the other tags
                        // advance one event and accept it only when it is TEXT, so an empty
                        // element such as an empty id leaves that field null.
                        entitiy.key = xpp.nextText();
                    } else if (test.equals("id")) {
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            entitiy.id = xpp.getText();
                        }
                    } else if (test.equals("nickname")) {
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            entitiy.nickname = xpp.getText();
                        }
                    } else if (test.equals("premium")) {
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            entitiy.premium = xpp.getText();
                        }
                    } else if (test.equals("banned")) {
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            entitiy.banned = xpp.getText();
                        }
                    } else if (test.equals("simple")) {
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            entitiy.simple = xpp.getText();
                        }
                    } else if (test.equals("status")) {
                        eventType = xpp.next();
                        if (eventType == XmlPullParser.TEXT) {
                            entitiy.status = xpp.getText();
                        }
                    }
                }
                // Every pass ends by advancing, including after the one-step reads above, so the
                // loop moves past the text it just consumed.
                eventType = xpp.next();
            }

            saveCookies(context, httpClient);

            return entitiy;

        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (XmlPullParserException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * ニコニコ動画のUpload状況を確認する
     *
     * @param context
     */
    public static boolean nicoUploadProgressCheck(final Context context, String key, String userid)
            throws NetworkException {
        HttpPost httppost = new HttpPost(context.getString(R.string.nico_upload_host) + "uploadstatus");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("user_id", userid));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // Only the HTTP status matters: a 200 returns true and the body is read but not
            // inspected.
            String body = httpClient.execute(httppost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    public static void nicoMovieUpload_v2(final Context context, final String title, final String comment, final String introduce,
            final String[] tags, final int nicoUtf8mb4UnsupportFlg,
                                   final String movie_path, final String movieId, boolean isPrivateUpload) throws NetworkException {
        // Uploads the video, a thumbnail and the form fields to the v2 endpoint in a single
        // multipart request whose write progress is reported back to the host.
        HttpPost httppost = new HttpPost(context.getString(R.string.nico_upload_host) + "v2/videos");
        SharedPreferences app_prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String tk = app_prefs.getString("niconico_accesstoken", null);

        httppost.setHeader("Authorization", "Bearer " + tk);

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("video.title", getNicoEnableString(title, nicoUtf8mb4UnsupportFlg), ContentType.create("text/plain", Consts.UTF_8));

        // At most the first five tags are sent, joined by single spaces, each cleaned by
        // getNicoEnableString; seven tags send tags[0] to tags[4]. A null or empty array omits the
        // field.
        if (tags != null && tags.length > 0){
            String join_tags = getNicoEnableString(tags[0], nicoUtf8mb4UnsupportFlg);
            int tagLen = (tags.length > 5 ) ? 5 : tags.length;
            for (int i = 1; i < tagLen; i++) {
                join_tags += " " + getNicoEnableString(tags[i], nicoUtf8mb4UnsupportFlg);
            }
            entityBuilder.addTextBody("video.tags", join_tags, ContentType.create("text/plain", Consts.UTF_8));
        }
        // isPrivateUpload picks the video.public value: "0" for a private upload, "1" otherwise.
        if ( isPrivateUpload) {
            // 0 : 非公開
            entityBuilder.addTextBody("video.public", "0", ContentType.create("text/plain", Consts.UTF_8));
        } else {
            // 1 : 公開
            entityBuilder.addTextBody("video.public", "1", ContentType.create("text/plain", Consts.UTF_8));
        }
        // With both texts present the description is comment, a newline, then introduce; with one,
        // that one alone; with neither the field is omitted. For comment "Hi" and an empty
        // introduce, "Hi" is sent.
        String description = null;
        if ( !TextUtils.isEmpty(comment) && !TextUtils.isEmpty(introduce) ) {
            description = comment + "\n" + introduce;
        } else if ( !TextUtils.isEmpty(comment) ) {
            description = comment;
        } else if ( !TextUtils.isEmpty(introduce) ) {
            description = introduce;
        }

        if (!TextUtils.isEmpty(description)) {
            entityBuilder.addTextBody("video.description", getNicoEnableString(description, nicoUtf8mb4UnsupportFlg), ContentType.create("text/plain", Consts.UTF_8));
        }

        entityBuilder.addTextBody("video.category", "game", ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("thumbnail.time", "0", ContentType.create("text/plain", Consts.UTF_8));

        // サムネイル画像
        Bitmap bitmap = getThumbnailBitmap(context, movie_path);
        String thunbnalName = "openrec-nicodata";

        // movie_path must contain a "/"; the thumbnail is written into the same directory as the
        // video, under the fixed name l_openrec-nicodata.jpeg.
        String thumbnailDir = movie_path.substring(0, movie_path.lastIndexOf("/"));

        String bigImagepath = thumbnailDir + "/l_" + thunbnalName + ".jpeg";
        trimmingImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), bigImagepath, 1);

        File bigThumbnailFile = new File(bigImagepath);
        entityBuilder.addBinaryBody("thumbnail.file", bigThumbnailFile, ContentType.create("image/jpeg"), bigThumbnailFile.getName());

        // 動画ファイル
        File uploadFile = new File(movie_path);
        entityBuilder.addBinaryBody("video.file", uploadFile, ContentType.create("video/mp4"), uploadFile.getName());

        // write
        ProgressHttpEntityWrapper.ProgressCallback callback = new ProgressHttpEntityWrapper.ProgressCallback() {
            @Override
            public void progress(final float percent) {
                RequestUtils.onVideoUploadProgressed(movieId, RequestUtils.VideoType.NICONICO, percent);
            }
        };

        httppost.setEntity(new ProgressHttpEntityWrapper(entityBuilder.build(), callback));

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            String body = httpClient.execute(httppost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // This endpoint signals acceptance with 202, so that status alone counts as
                    // success.
                    if (statusCode != 202) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            saveCookies(context, httpClient);
            // The temporary thumbnail is deleted only after the request succeeds.
            removeFiles(bigImagepath);
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * When the flag is 1, characters outside the Basic Multilingual Plane are removed, and in both
     * modes newlines become "<br>". A single emoji between "a" and "\nb" gives "a<br>b" with the
     * flag set, since both halves of its surrogate pair are dropped.
     */
    private static String getNicoEnableString(String checkString, int nicoUtf8mb4UnsupportFlg) {
        String enableString = "";
        if (nicoUtf8mb4UnsupportFlg == 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < checkString.length(); i++) {
                char checkChar = checkString.charAt(i);
                boolean isHighHalf = Character.isHighSurrogate(checkChar);
                boolean isLowHalf = Character.isLowSurrogate(checkChar);
                if (isHighHalf || isLowHalf) {
                    // Seeing one surrogate also skips the next char, so the low half that follows
                    // a high half is dropped along with it.
                    i++;
                } else {
                    sb.append(checkChar);
                }
            }
            // replaceAll treats "\n" as a regex that matches a literal newline, so each line break
            // becomes an HTML break.
            enableString = sb.toString().replaceAll("\n", "<br>");
        } else {
            enableString = checkString.replaceAll("\n", "<br>");
        }
        return enableString;

    }

    /**
     * ニコニ動画への動画のUpload
     *
     * @param context
     * @param key
     * @param user_id
     * @throws NetworkException
     */
    public static void nicoMovieUpload(final Context context, final String key, final String user_id, final String title,
                                       final String comment,
                                       final String movie_path) throws NetworkException {
        // Uploads through the "upload" endpoint using the key and user_id from nicoUploadAuth,
        // with two thumbnail sizes instead of one.
        HttpPost httppost = new HttpPost(context.getString(R.string.nico_upload_host) + "upload");
        SharedPreferences app_prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String tk = app_prefs.getString("niconico_accesstoken", null);

        httppost.setHeader("Authorization", "Bearer " + tk);
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addTextBody("key", key, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("user_id", user_id, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("title", title, ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("public", "1", ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("description", comment, ContentType.create("text/plain", Consts.UTF_8));

        // 動画の再生時間(ms)を取得
        MediaMetadataRetriever mtr = new MediaMetadataRetriever();
        mtr.setDataSource(context, Uri.parse(movie_path));
        String time = mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mtr.release(); } catch (IOException ignored) { }

        // hh:mm:ss 形式に変換
        String timestamp = RequestUtils.formatTime(Integer.parseInt(time));
        timestamp = timestamp.substring(0, timestamp.lastIndexOf(".")); // 少数点以下不要
        entityBuilder.addTextBody("playtime", timestamp, ContentType.create("text/plain", Consts.UTF_8));

        entityBuilder.addTextBody("videotype", "mp4", ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("thumbnail_time", "0", ContentType.create("text/plain", Consts.UTF_8));

        // サムネイル画像
        Bitmap bitmap = getThumbnailBitmap(context, movie_path);
        String thunbnalName = "openrec-nicodata";

        String thumbnailDir = movie_path.substring(0, movie_path.lastIndexOf("/"));

        // trimmingImage scales and centre-crops the same middle frame to 130x100 for the small
        // thumbnail, and then to 360x270 for the large one.
        String smallImagepath = thumbnailDir + "/s_" + thunbnalName + ".jpeg";
        trimmingImage(bitmap, 130, 100, smallImagepath, 1);
        File smallthumbUploadFile = new File(smallImagepath);

        entityBuilder.addBinaryBody("user_thumbnail", smallthumbUploadFile, ContentType.create("image/jpeg"), smallthumbUploadFile.getName());

        // 大サイズサムネイル画像
        String bigImagepath = thumbnailDir + "/l_" + thunbnalName + ".jpeg";
        trimmingImage(bitmap, 360, 270, bigImagepath, 1);
        File imgfile = new File(bigImagepath);

        entityBuilder.addBinaryBody("large_thumbnail", imgfile, ContentType.create("image/jpeg"), imgfile.getName());

        // 動画ファイル
        File uploadFile = new File(movie_path);
        entityBuilder.addBinaryBody("video", uploadFile, ContentType.create("video/mp4"), uploadFile.getName());

        // write
        httppost.setEntity(entityBuilder.build());

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            String body = httpClient.execute(httppost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            saveCookies(context, httpClient);
            // Both temporary thumbnails are deleted, but only after a 200 response.
            removeFiles(bigImagepath);
            removeFiles(smallImagepath);
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * Each unit comes from integer division of the total milliseconds; 3723456 ms gives hour 1,
     * minute 2, second 3 and 456 ms, formatted as "01:02:03.456".
     */
    public static String formatTime(int milliseconds) {
        int hour = (milliseconds / 1000 / 60 / 60) % 60;
        int minute = (milliseconds / 1000 / 60) % 60;
        int second = (milliseconds / 1000) % 60;
        int mSec = milliseconds % 1000;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", hour, minute, second, mSec);
    }

    /**
     * Uploadを予約する
     * @param con
     */
    public static void niconicoAuth(final Context con, final String gameTitle, final String comment,
                                    final String gameIntroduce,
                                    final String[] tags, final int nicoUtf8mb4UnsupportFlg,
                                    final String movieId, final String youtube_id, final String youtube_status
            , final boolean isPrivateUpload,final String nicoClientId, final String nicoAuthCodeUrl) {
        try {
            // nicoAuth runs on AsyncTask's background thread, while onPostExecute runs on the main
            // thread, where the service is started.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String url = "";
                    LogUtils.LOGD(TAG, "niconicoAuth:doInBackground");
                    try {
                        url = RequestUtils.nicoAuth(con, nicoClientId, nicoAuthCodeUrl);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return url;
                }

                @Override
                protected void onPostExecute(String result) {
                    LogUtils.LOGD(TAG, "niconicoAuth:onPostExecute");
                    // もし、RedirectUrlだったらSharePreferenceに保存して、ニコニコのUploadを開始する。
                    if (result != null && result.startsWith(nicoAuthCodeUrl)) {
                        // The authorization code is pulled out of the redirect URL and stored
                        // before the upload service starts.
                        RequestUtils.setPrefAuthcode(result, con);
                        // These extra keys form the contract with NiconicoUploadService; renaming
                        // one here means renaming it where the service reads it.
                        Intent intent = new Intent(con, NiconicoUploadService.class);
                        //Title取得しておく
                        intent.putExtra("gameTitle", gameTitle);
                        // Comment取得しておく
                        intent.putExtra("comment", comment);
                        intent.putExtra("movieId", movieId);
                        intent.putExtra("youtube_id", youtube_id);
                        intent.putExtra("youtube_status", youtube_status);
                        intent.putExtra("private_upload",isPrivateUpload);
                        intent.putExtra("game_introduce", gameIntroduce);
                        intent.putExtra("upload_tags",tags);
                        intent.putExtra("nico_utf8mb4_unsupport_flg", nicoUtf8mb4UnsupportFlg);
                        con.startService(intent);
                    }
                }

            }.execute();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "catch exception", e);
        }
    }

    /**
     * ユーザーアイコンをアップロードする
     *
     * @param context
     * @param iconPath
     * @return
     */
    public static boolean updateUserIcon(final Context context, String iconPath) throws NetworkException {

        // Posts the CSRF token and the icon path as two text parts; the path string itself is
        // sent, not the image bytes.
        String url = context.getString(R.string.api_host) + "community/mypage/update_user_icon";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // Reads the static value captured from the recx_csrf_cookie cookie by setCookies; it is ""
        // until some setCookies call has seen that cookie.
        entityBuilder.addTextBody("recx_csrf_token", RequestUtils.recx_csrf_cookie,
                ContentType.create("text/plain", Consts.UTF_8));
        entityBuilder.addTextBody("icon_image", iconPath, ContentType.create("text/plain", Consts.UTF_8));

        httpPost.setEntity(entityBuilder.build());
        DefaultHttpClient httpClient = new DefaultHttpClient();

        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            saveCookies(context, httpClient);
            return true;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * Fileオブジェクトをbyte配列に変換する
     *
     * @param file 変換対象のFile
     * @return Fileから変換されたbyte配列
     */
    @SuppressWarnings("resource")
    public static byte[] fileToByteArray(File file) throws IOException {
        // The buffer is sized from file.length() cast to int and filled by a single read call.
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            // For an empty file the buffer has length 0 and read returns 0 rather than -1, so an
            // empty array is returned without an error.
            if (ios.read(buffer) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                if (ios != null) {
                    ios.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
        }
        return buffer;
    }

    /**
     * 動画ファイルからサムネイル画像を取得する
     *
     * @param videoPath 動画のファイルパス
     * @return サムネイル画像
     */
    private static byte[] getThumbnailBytes(Context context, String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, Uri.parse(videoPath));
        try { retriever.release(); } catch (IOException ignored) { }

        Bitmap srcBmp = retriever.getFrameAtTime(0);

        // TODO: 画像が壊れてないかテストする
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        srcBmp.compress(Bitmap.CompressFormat.PNG, 100, os);

        return os.toByteArray();
    }

    /**
     * Returns the frame at the middle of the video, or null when the path is null or no file
     * exists there.
     */
    public static Bitmap getThumbnailBitmap(Context context, String mFilePath) {
        Bitmap retValue = null;
        if ( mFilePath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            File src = new File(mFilePath);
            if (src.exists()) {
                retriever.setDataSource(context, Uri.parse(mFilePath));

                // 対象ファイルの時間(単位はms)
                String durationLong = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // 動画の中間地点(単位はms)
                Long targetMillis = Long.parseLong(String.valueOf(Long.parseLong(durationLong) / 2));

                retValue = retriever.getFrameAtTime(targetMillis * 1000);
                try { retriever.release(); } catch (IOException ignored) { }
            }
        }
        return retValue;
    }


    /**
     * Cuts the largest centred square: for 1280x720 the x offset is 640 - 360 = 280, giving a
     * 720x720 bitmap; for 720x1280 the y offset is 280 instead.
     */
    public static Bitmap cropCenter(final Context context,Bitmap srcBmp) {
        Bitmap dstBmp; // 横幅のほうが長い場合
        if (srcBmp.getWidth() >= srcBmp.getHeight()){ dstBmp = Bitmap.createBitmap(
                srcBmp,
                srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                0,
                srcBmp.getHeight(),
                srcBmp.getHeight()

        );
        }else{ // 縦幅のほうが長い場合
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    /**
     * CookieStoreに保存されているCookieをDefaultClientのcookieManagerに保存する
     *
     * @param context
     * @param httpclient
     */
    private static void saveCookies(final Context context, final DefaultHttpClient httpclient) {
        // CookieSyncManager.getInstance throws unless createInstance has been called first, so
        // this line must stay before the sync calls below.
        CookieSyncManager.createInstance(context);
        CookieStore cookieStore = httpclient.getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();

        CookieManager manager = CookieManager.getInstance();

        Uri uri = Uri.parse(context.getString(R.string.api_host));
        for (Cookie cookie : cookies) {
            // Only cookies whose domain exactly equals the API host's name are copied back.
            // Cookies set for a parent domain such as ".host" are skipped. Only name and value are
            // kept; expiry and path are dropped.
            if (uri.getHost().equals(cookie.getDomain())) {
                // The cookie is stored under the authority, which includes a port when api_host
                // has one, so setCookies can find it under the same scheme and authority.
                String domain = uri.getAuthority(); //基本host指定をします
                manager.setCookie(domain, cookie.getName() + "=" + cookie.getValue());
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    /**
     * ニコニコアクセス許可を行う際のCookie保存専用
     *
     * @param context
     * @param httpclient
     */
    private static void saveNicoCookies(final Context context, final DefaultHttpClient httpclient) {
        // Same copy-back as saveCookies, but for the Niconico host; here the cookie domain is
        // compared with the authority rather than the host.
        CookieSyncManager.createInstance(context);
        CookieStore cookieStore = httpclient.getCookieStore();
        List<Cookie> cookies = cookieStore.getCookies();

        CookieManager manager = CookieManager.getInstance();

        Uri uri = Uri.parse(context.getString(NiconicoConstants.NICO_API_HOST));
        for (Cookie cookie : cookies) {
            // Because authority includes any port, a host with an explicit port would never match
            // a cookie domain, and nothing would be copied.
            if (uri.getAuthority().equals(cookie.getDomain())) {
                String domain = uri.getAuthority(); //基本host指定をします
                manager.setCookie(domain, cookie.getName() + "=" + cookie.getValue());
                CookieSyncManager.getInstance().sync();
            }
        }
    }


    /**
     * DefaultClient のcookieManagerに保存されているCookieをDefaultHttpClientにセットする
     *
     * @param context
     * @param httpclient
     */
    private static void setCookies(final Context context, final DefaultHttpClient httpclient) {
        // Loads the WebView cookies for the API host into the HTTP client, so the client and the
        // WebView share one session; it also captures the CSRF cookie value as a side effect.
        CookieSyncManager.createInstance(context);
        Uri uri = Uri.parse(context.getString(R.string.api_host));
        String url = uri.getScheme() +"://"+ uri.getAuthority();
        CookieStore cookieStore = httpclient.getCookieStore();
        CookieManager manager = CookieManager.getInstance();

        String cookieStr = manager.getCookie(url);
        if (cookieStr != null) {
            // CookieManager returns cookies as one "a=1; b=2" string, which is split on ";" and
            // trimmed before each pair is parsed.
            String[] cookies = cookieStr.split(";");
            for (String c : cookies) {
                // Split at the first "=", so a value may contain "="; a cookie with no "=" gets an
                // empty value.
                String[] cookieSet = c.trim().split("=", 2);
                String key = cookieSet[0];
                String value = cookieSet.length > 1 ? cookieSet[1] : "";
                // Capturing the value here lets updateUserIcon send the same token as a form
                // field.
                if (key.equals("recx_csrf_cookie")) {
                    recx_csrf_cookie = value;
                }
                BasicClientCookie cookie = new BasicClientCookie(key, value);
                // Each cookie is given the API authority and path "/" so the client sends it on
                // every path of that host.
                cookie.setDomain(uri.getAuthority());
                cookie.setPath("/");
                cookieStore.addCookie(cookie);
            }
        }
    }


    /**
     * DefaultClient のcookieManagerに保存されているニコニコのCookieをDefaultHttpClientにセットする
     *
     * @param context
     * @param httpclient
     */
    private static boolean setNicoCookies(final Context context, final DefaultHttpClient httpclient) {
        // Returns true only when an authorization code is stored and the WebView also holds
        // cookies for the Niconico host; in every other case no cookies are added and false is
        // returned.
        boolean isFirst = false;
        SharedPreferences app_prefs = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String code = app_prefs.getString("niconico_authorizationcode", "");
        if (code.length() <= 0) {
            // Cookieが無い事をセット
            isFirst = false;
        } else {
            // すでにNicoAuth Cookieが保存済み。
            CookieSyncManager.createInstance(context);
            Uri uri = Uri.parse(context.getString(NiconicoConstants.NICO_API_HOST));
            String url = uri.getScheme() +"://"+ uri.getAuthority();
            CookieStore cookieStore = httpclient.getCookieStore();
            CookieManager manager = CookieManager.getInstance();
            String cookieStr = manager.getCookie(url);

            if (cookieStr == null) {
                //Cookie無いと怒られるので、reloginパターンで処理させる。
                // Cookieが無い事をセット
                isFirst = false;

            } else {
                String[] cookies = cookieStr.split(";");
                for (String c : cookies) {
                    String[] cookieSet = c.trim().split("=", 2);
                    String key = cookieSet[0];
                    String value = cookieSet.length > 1 ? cookieSet[1] : "";
                    BasicClientCookie cookie = new BasicClientCookie(key, value);
                    cookie.setDomain(uri.getAuthority());
                    cookie.setPath("/");
                    cookieStore.addCookie(cookie);
                }
                isFirst = true;
            }
        }
        return isFirst;
    }

    /**
     * getmAppKey
     * @return
     */
    public static String getAppKey(final Context context){
        // Returns null when no key was saved with setAppKey; callers put it in the "Key" header as
        // is.
        String devKey = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).getString("openrec_app_key", null);
        return devKey;
    }

    /**
     * set Appkey
     * @param context
     * @param devKey
     */
    public static void setAppKey(final Context context, final String devKey) {
        SharedPreferences.Editor editor = context.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).edit();
        editor.putString("openrec_app_key", devKey);
        editor.apply(); // API9 <= Build
    }

    /**
     * ランダムなアルファベット大文字の文字列を生成する
     *
     * @param length 文字列の長さ
     * @return ランダムな文字列
     */
    private static String randomString(final int length) {
        // Each of the length characters is drawn from SecureRandom as 'A' plus 0 to 25, so the
        // result uses only the letters A to Z.
        Random random = new SecureRandom();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = (char) (random.nextInt(26) + 'A');
            result.append(c);
        }
        return result.toString();
    }

    /**
     * SHA1 で暗号化する
     *
     * @param source 暗号化対象の文字列
     * @return 暗号化された文字列
     */
    private static String sha1(final String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, and each digest byte becomes two
            // lowercase hex digits, so the result is always 40 characters.
            byte[] bytes = md.digest(source.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 画像の拡縮、トリミングを行う
     * @param originalBitmap 拡縮、トリミングを行う画像のビットマップ
     * @param targetWidth 拡縮、トリミングを行うの高さ
     * @param targetHeight 拡縮、トリミングを行うの幅
     * @param path 拡縮、トリミングを行った画像を保存するパス
     * @param mode 保存するモード 0がPNG,1がJPEG
     * @return 保存したかどうかの判定（成功true 失敗false）
     */
    public static boolean trimmingImage(Bitmap originalBitmap, int targetWidth, int targetHeight, String path, int mode) {
        // extractThumbnail scales the bitmap and centre-crops it to exactly targetWidth by
        // targetHeight.
        Bitmap saveImage = ThumbnailUtils
                .extractThumbnail(originalBitmap, targetWidth, targetHeight);
        //ファイルオブジェクトを取得
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //画像
        if (mode == 0) {
            // The quality argument does not affect PNG, which is lossless; mode 0 writes PNG and
            // any other mode writes JPEG at quality 80.
            return saveImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } else {
            return saveImage.compress(Bitmap.CompressFormat.JPEG, 80, fos);

        }
    }

    /**
     * オリジナルなUserAgentを設定
     * @param httpClient
     * @param context
     */
    private static void setUserAgent(DefaultHttpClient httpClient, Context context) {
        // The agent is built lazily on first use; calling prepare earlier fills the cache so the
        // WebView is not created inside a request.
        if (sUserAgent == null) {
            prepare(context);
        }
        HttpParams params = httpClient.getParams();
        params.setParameter("http.useragent", sUserAgent);
    }


    public static void prepare(Context context) {
        // A WebView is created only to read its default user-agent string and is destroyed right
        // after, with the SDK version string appended.
        WebView wv = new WebView(context);
        sUserAgent = wv.getSettings().getUserAgentString();
        wv.stopLoading();
        wv.setWebChromeClient(null);
        wv.setWebViewClient(null);
        wv.destroy(); // 用済みなので開放する(メモリリーク防止)
        sUserAgent = sUserAgent + " " + ExternalCall.getVersionString(context);
    }


    /**
     * ニコニコに保存
     * @param url
     */
    public static void setPrefAuthcode(String url, Context con) {
        LogUtils.LOGD(TAG, "setPrefAuthcode :");
        // Everything after the last "=" is kept, so a redirect ending in "?code=XYZ" stores "XYZ";
        // a URL with no "=" gives index 0 and stores the whole URL.
        int index = url.lastIndexOf("=") + 1;
        String authcode = url.substring(index);
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();

        editor.putString("niconico_authorizationcode", authcode);
        editor.apply(); // API9 <= Build
    }


    public static void setPrefToken(String access, String refresh, Context con) {
        LogUtils.LOGD(TAG, "setPrefToken :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();

        editor.putString("niconico_accesstoken", access);
        editor.putString("niconico_refreshtoken", refresh);
        editor.apply(); // API9 <= Build
    }

    /**
     * Removes the code and both tokens together, which makes setNicoCookies return false and
     * isEnableNicoNicoToken return false afterwards.
     */
    public static void clearNicoNicoPrefs(Context con) {
        SharedPreferences.Editor editor = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE).edit();
        editor.remove("niconico_authorizationcode");
        editor.remove("niconico_accesstoken");
        editor.remove("niconico_refreshtoken");
        editor.apply();
    }

    /**
     * <p>
     * ニコニコのToken情報が保持されているかを確認する
     * </p>
     *
     * @param con Application Context
     * @return ニコニコのToken情報の有無
     */
    public static boolean isEnableNicoNicoToken(Context con) {
        LogUtils.LOGD(TAG, "isEnableNicoNicoToken :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        String accesstokenAuthCode = app_prefs.getString("niconico_accesstoken", "");
        String refreshtokenAuthCode = app_prefs.getString("niconico_refreshtoken", "");
        // Both tokens must be non-empty; a missing key reads as "" and so counts as absent.
        return accesstokenAuthCode.length() > 0 && refreshtokenAuthCode.length() > 0;
    }

    public static void setPrefNickname(String nickname, Context con) {
        LogUtils.LOGD(TAG, "setPrefNickname :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();

        editor.putString(PROPERTY_NICKNAME, nickname);
        editor.apply(); // for API9 <= Build
    }

    public static String getPrefNickname(Context con) {
        LogUtils.LOGD(TAG, "getPrefNickname :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        return app_prefs.getString(PROPERTY_NICKNAME, null);
    }

    public static void setPrefPlayerId(String gameUserId, Context con) {
        LogUtils.LOGD(TAG, "setPrefPlayerId :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();

        editor.putString(PROPERTY_PLAYER_ID, gameUserId);
        editor.apply(); // for API9 <= Build
    }

    public static String getPrePlayerId(Context con) {
        LogUtils.LOGD(TAG, "getPrePlayerId :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        return app_prefs.getString(PROPERTY_PLAYER_ID, null);
    }

    public static void setPrefModelReset(boolean reset, Context con) {
        LogUtils.LOGD(TAG, "setPrefModelReset :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();

        editor.putBoolean(PROPERTY_MODEL_RESET, reset);
        editor.apply(); // API9 <= Build
    }

    public static boolean getPrefModelReset(Context con) {
        LogUtils.LOGD(TAG, "getPrefModelReset :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        return app_prefs.getBoolean(PROPERTY_MODEL_RESET, false);
    }

    public static void setPrefLevel(int level, Context con) {
        LogUtils.LOGD(TAG, "setPrefLevel :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();

        editor.putInt(PROPERTY_LEVEL, level);
        editor.apply(); // API9 <= Build
    }

    public static int getPrefLevel(Context con) {
        LogUtils.LOGD(TAG, "getPrefLevel :");
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        // -1 is the value used when no level has been saved, and registerUser sends it as is.
        return app_prefs.getInt(PROPERTY_LEVEL, -1);
    }

    /**
     * Reads a path saved with savePath under the given key, for example "openrec_game_movie_path";
     * returns null when the key was never saved.
     */
    public static String getFilePath(final String key, Context con) {
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        return  app_prefs.getString(key, null);

    }

    public static String copyTmpFile(final String path, Context con) {
        // Copies the file whose path is stored under the preference key to a sibling file named
        // after the current time in milliseconds, which getRemoveTargetList can later match by
        // name.
        File iFile = new File(getFilePath(path, con));
        LogUtils.LOGD(TAG, "iFile:"+iFile.getAbsolutePath());
        String dirname = getFilePath(path, con).substring(0, getFilePath(path, con).lastIndexOf("/"));
        File oFile = new File(dirname + "/" +String.valueOf(System.currentTimeMillis()));
        LogUtils.LOGD(TAG, "to:" +oFile.getAbsolutePath());
        try {
            FileChannel iChannel = new FileInputStream(iFile).getChannel();
            FileChannel oChannel = new FileOutputStream(oFile).getChannel();
            // Copies in chunks of at most 16 MiB until transferTo moves nothing; a 40 MiB file is
            // copied at offsets 0, 16 and 32 MiB, and the call at 48 MiB returns 0. An empty file
            // gives a chunk size of 0 and an empty copy.
            long bufSize = Math.min(16 * 1024 * 1024L, iChannel.size());
            // 転送できなくなるまでブロック単位でコピーする
            for (long offSet = 0; iChannel.transferTo(offSet, bufSize, oChannel) > 0; offSet += bufSize) {
            }
            iChannel.close();
            oChannel.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return oFile.getAbsolutePath();
    }

    public static void removeFiles(String path){
        LogUtils.LOGD(TAG, "removeFiles:path=" +path);
        File file = new File(path);
        if (file.exists()){
            file.delete();
        }
    }

    public static void deleteDir(String path) {
        LogUtils.LOGD(TAG, "DBGGGG:RequestUtils_going to remove Dir:" +path);
        Runtime localRuntime = Runtime.getRuntime();
        String targPath = path;
        // Runtime.exec starts rm -R as a separate process and returns without waiting, so the
        // directory may still exist when this method returns.
        String[] cmd = {"rm", "-R", targPath};
        try {
            localRuntime.exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void listDir(String path) {
        LogUtils.LOGD(TAG, "DBGGGG:RequestUtils_ListDir path:" +path);
        File dir = new File(path);
        File[] files = dir.listFiles();
        // Each entry's path is written to the debug log.
        for(int i=0; i<files.length; i++) {
            File file = files[i];
            LogUtils.LOGD(TAG, "DBGGGG:RequestUtils_ListDir file:" +file);
        }
    }

    public static List<String> getRemoveTargetList(String path){
        File dir = new File(path);
        File[] files = dir.listFiles();
        // Matches names that start with a digit and contain no "mp4" after that first character,
        // such as the millisecond-named copies made by copyTmpFile.
        String regex = "^[0-9](?!.*mp4)";
        Pattern p = Pattern.compile(regex);
        List<String> ret = new ArrayList<String>();
        for(int i=0; i<files.length; i++) {
            File file = files[i];
            String filename = file.getName();
            Matcher m = p.matcher(filename);
            // The whole name is parsed as a millisecond timestamp, and only names older than two
            // hours are returned as removal targets.
            if ( m.find() == true && judgeFromUnixTime(Long.parseLong(filename)) ){
                ret.add(file.getAbsolutePath());
            }
        }
        return ret;
    }

    public static boolean judgeFromUnixTime(final long unixtime) {
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus two hours: at 10:00 a name whose timestamp falls at 07:59 gives
        // true, and one at 08:01 gives false.
        cal.add(Calendar.HOUR_OF_DAY, -2);
        boolean ret = cal.getTimeInMillis() > unixtime;
        if (ret){
            LogUtils.LOGD(TAG, "Remove Target:"+unixtime);
        }
        return ret;
    }

    /**
     * net work check
     * @param con = context
     * @return
     */
    public static boolean netWorkCheck(Context con) {
        ConnectivityManager cm = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        // Null active network info counts as offline.
        return ( info != null ) ? info.isConnected() : false;
    }

    /**
     * Stores any path under the caller's key; getFilePath and copyTmpFile read it back by that
     * same key.
     */
    public static void savePath(Context con, String key, String path) {
        SharedPreferences app_prefs = con.getSharedPreferences("db_openrec", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = app_prefs.edit();
        editor.putString(key, path);
        editor.apply();
    }

    /**
     * Cool
     *
     * @param context
     * @param movie_id
     * @return
     */
    public static long cool(final Context context, final String movie_id) throws NetworkException {
        final String url = context.getString(R.string.api_host) + "mobile_api/cool";
        // cool and cancelCool differ only in the endpoint; both go through coolRequest and return
        // the updated count.
        return coolRequest(context, movie_id, url);
    }

    /**
     * cancel Cool
     *
     * @param context
     * @param movie_id
     * @return
     */
    public static long cancelCool(final Context context, final String movie_id) throws NetworkException {
        final String url = context.getString(R.string.api_host) + "mobile_api/cancel_cool";
        return coolRequest(context, movie_id, url);
    }

    private static long coolRequest(final Context context, final String movie_id, String url) throws NetworkException {
        // -2 is the status the server returns when the movie was already cooled; it is the only
        // non-zero status treated as an error here.
        final int statusCodeSingleMovieAlreadyCooled = -2;
        long coolNum = 0;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("movie_id", movie_id));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            // Status 0 reads data.cool_num and saves cookies; -2 throws; any other status returns
            // 0 without saving cookies.
            if (status == REQUEST_SUCCESS_STATUS) {
                JSONObject data = jsonbody.getJSONObject("data");
                coolNum = data.optInt("cool_num");
                saveCookies(context, httpClient);
            } else if (status == statusCodeSingleMovieAlreadyCooled) {
                // すでにCool済みの場合はエラーとする
                String errorMessage = jsonbody.optString("error_message");
                throw new IOException(errorMessage);
            }

        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
        return coolNum;
    }



    /**
     * Report
     *
     * @param context
     *
     * @param movie_id
     * @return spam_id
     */
    public static int report(final Context context, final String movie_id) throws NetworkException {
        String url = context.getString(R.string.api_host) + "mobile_api/video/report";

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeaders(getAdditionalHeader(context));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("movie_id", movie_id));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        setCookies(context, httpClient);
        setUserAgent(httpClient, context);

        try {
            String body = httpClient.execute(httpPost, new ResponseHandler<String>() {
                @Override
                public String handleResponse(HttpResponse response) throws IOException {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != 200) {
                        throw new IOException("bad response status. statusCode = " + statusCode);
                    }

                    String body = EntityUtils.toString(response.getEntity());
                    return body;
                }
            });

            JSONObject jsonbody = new JSONObject(body);
            LogUtils.LOGD(TAG, "response = " + jsonbody);

            int status = jsonbody.optInt("status");
            if (status != REQUEST_SUCCESS_STATUS) {
                String errorMessage = jsonbody.optString("error_message");
                // TODO: エラーメッセージ処理を検討する
                throw new IOException(errorMessage);
            }

            // data and spam_id are both required, so a response without them ends in
            // NetworkException.
            JSONObject data = jsonbody.getJSONObject("data");

            int spamId = data.getInt("spam_id");

            saveCookies(context, httpClient);
            return spamId;
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (JSONException e) {
            throw new NetworkException(e.getMessage(), e);
        }
    }

    /**
     * Returns the game video's length in whole seconds; integer division drops the remainder, so
     * 65432 ms gives "65".
     */
    public static String getVideoDuration(Context context) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, Uri.parse(getFilePath("openrec_game_movie_path", context)));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { retriever.release(); } catch (IOException ignored) { }
        return String.valueOf(Long.parseLong(duration) / 1000);
    }

    /**
     * The UI and metadata notifications below reach the host class by name through invokeMethod,
     * so they do nothing if that class cannot be loaded.
     */
    static public void uiShown() {
        LogUtils.LOGD(TAG, "uiShown");
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "onUiShown";
        invokeMethod(className, methodName, null);
    }

    static public void uiHidden() {
        LogUtils.LOGD(TAG, "uiHidden");
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "onUiHidden";
        invokeMethod(className, methodName, null);
    }

    static public void cameraSettingHidden(String errorMessage) {
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "recxFaceCameraSettingHidden";
        invokeMethod(className, methodName, errorMessage);
    }

    static public void cameraSettingShown() {
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "recxFaceCameraSettingShown";
        invokeMethod(className, methodName, null);
    }


    static public void clearMetadata() {
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "clearMetadata";
        invokeMethod(className, methodName, null);
    }

    static public void onVideoWillUpload(String videoIdString, VideoType videoType)
    {
        LogUtils.LOGD(TAG, "onVideoWillUpload");
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "onVideoWillUpload";
        // getMethods lists public methods, including inherited ones, and the first whose name
        // matches is called; overloads are not told apart.
        Class<?> c = getClass(className);
        try {
            Method[] methods = (c != null) ? c.getMethods() : null;
            for (Method method: methods) {
                if (method.getName().equals(methodName)) {
                    // Method.invoke ignores the receiver for static methods, so the plain Object
                    // passed here works only with static callbacks.
                    method.invoke(new Object(), videoIdString, videoType.getIntValue());
                    return;
                }
            }
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    static public void onVideoUploadProgressed(String videoIdString, VideoType videoType, float progress) {
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "onVideoUploadProgressed";
        Class<?> c = getClass(className);
        try {
            Method[] methods = (c != null) ? c.getMethods() : null;
            for (Method method: methods) {
                if (method.getName().equals(methodName)) {
                    method.invoke(new Object(), videoIdString, videoType.getIntValue(), progress);
                    return;
                }
            }
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    static public void onVideoFinishedUploading(String videoIdString, VideoType videoType, boolean success)
    {
        LogUtils.LOGD(TAG, "onVideoFinishedUploading");
        String className = "jp.co.dalrizo.openrec.Openrec";
        String methodName = "onVideoFinishedUploading";
        Class<?> c = getClass(className);
        try {
            Method[] methods = (c != null) ? c.getMethods() : null;
            for (Method method: methods) {
                if (method.getName().equals(methodName)) {
                    method.invoke(new Object(), videoIdString, videoType.getIntValue(), success);
                    return;
                }
            }
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 引数のclassNameとmethodNameからメソッドを探し、invokeする
     * @param className
     * @param methodName
     */
    static public void invokeMethod(String className, String methodName, String errorMessage) {
        Class<?> c = getClass(className);
        try {
            // getDeclaredMethods also lists non-public methods; calling an inaccessible one raises
            // IllegalAccessException, which is printed.
            Method[] methods = (c != null) ? c.getDeclaredMethods() : null;
            for (Method method: methods) {
                if (method.getName().equals(methodName)) {
                    // errorMessage doubles as the argument switch: null calls the method with no
                    // arguments, anything else passes it as the only argument.
                    if (errorMessage == null)
                        method.invoke(new Object());
                    else
                        method.invoke(new Object(), errorMessage);
                    return;
                }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty name, or when Class.forName fails; the exception is printed
     * instead of thrown.
     */
    private static Class<?> getClass(String className) {
        Class<?> c = null;
        if (className != null && className.length() > 0) {
            try {
                c = Class.forName(className);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;
    }
}
