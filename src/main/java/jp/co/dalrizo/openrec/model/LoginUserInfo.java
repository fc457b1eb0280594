/*
 * Keeps one shared record per process of the device's terminal id, user token, social-login flags
 * and icon file name. The record is cached in a private SharedPreferences file and refreshed from
 * the server. Either factory builds the single instance under sLock: the constructors first read
 * stored values, then call load, which registers with the server through RequestUtils.registerUser
 * and writes the answer back. getInstanceAndLoad also swaps the id and token to one of two stored
 * slots, chosen by authSpecial, before loading, and saves them back to that slot afterwards.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.dalrizo.openrec.util.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserInfo {
	/**
	 * Key pairs for two separate id/token slots: the private pair is used when authSpecial is
	 * true, the public pair otherwise.
	 */
	private static final String PREFERENCES = "jp.co.dalrizo.openrec_android.userinfo";
	private static final String PROPERTY_UUID_PRIVATE = "uuid_private";
	private static final String PROPERTY_USER_TOKEN_PRIVATE = "user_token_private";
	private static final String PROPERTY_UUID_PUBLIC = "uuid_public";
	private static final String PROPERTY_USER_TOKEN_PUBLIC = "user_token_public";

	/**
	 * Keys shared by every load, saveJson and the setters; only the one-argument constructor reads
	 * the id and token back from them.
	 */
	private static final String PROPERTY_UUID = "uuid";
	private static final String PROPERTY_USER_TOKEN = "user_token";
    private static final String PROPERTY_IS_AUTH_TWITTER = "is_auth_twitter";
    private static final String PROPERTY_IS_AUTH_FACEBOOK = "is_auth_facebook";
    private static final String PROPERTY_OPENREC_CONNECT_STATUS = "openrec_connect_status";
    private static final String PROPERTY_ICON_FILE = "icon_file";

    /**
     * Replaced by the server's terminal_id on each successful load, and sent to registerUser on
     * the next one.
     */
    private String mUuid;
	private String mUserToken;
	private boolean mIsAuthTwitter;
    private boolean mIsAuthFacebook;
    /**
     * Never read from preferences; only load and setFailData set it, so it stays false until a
     * load succeeds.
     */
    private boolean mOpenrecConnectStatus;
    private String mIconFile;

	/**
	 * Guards creation and reloading of the single instance.
	 */
	private static final Object sLock = new Object();
    private static LoginUserInfo instance = null;

    private LoginUserInfo(Context context) {
        // 1.ローカルのSerialized dataを読み込む
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mUuid = prefs.getString(PROPERTY_UUID, null);
        mUserToken = prefs.getString(PROPERTY_USER_TOKEN, null);
        mIsAuthTwitter = prefs.getBoolean(PROPERTY_IS_AUTH_TWITTER, false);
        mIsAuthFacebook = prefs.getBoolean(PROPERTY_IS_AUTH_FACEBOOK, false);
        mIconFile = prefs.getString(PROPERTY_ICON_FILE, null);

        // 2.サーバーと通信して、Serialized dataを更新
        load(context);
    }

    /**
     * Unlike the one-argument constructor, this one takes the id and token from the authSpecial
     * slot instead of the shared keys, and writes them back to that slot once the server answers.
     */
    private LoginUserInfo(Context context, boolean authSpecial){
        // 1.ローカルのSerialized dataを読み込む
        SharedPreferences prefs = refreshToken(context, authSpecial);
        mIsAuthTwitter = prefs.getBoolean(PROPERTY_IS_AUTH_TWITTER, false);
        mIsAuthFacebook = prefs.getBoolean(PROPERTY_IS_AUTH_FACEBOOK, false);
        mIconFile = prefs.getString(PROPERTY_ICON_FILE, null);

        // 2.サーバーと通信して、Serialized dataを更新
        load(context);

        // 3.ローカルにData保存
        saveToken(context, authSpecial);
    }

    /**
     * Returns the preferences so the caller can keep reading flags from the same file.
     */
    private SharedPreferences refreshToken(Context context, boolean authSpecial){
        // 1.ローカルのSerialized dataを読み込む
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // 2.tokenを取得
        if (authSpecial) {
            mUuid = prefs.getString(PROPERTY_UUID_PRIVATE, null);
            mUserToken = prefs.getString(PROPERTY_USER_TOKEN_PRIVATE, null);
        } else {
            mUuid = prefs.getString(PROPERTY_UUID_PUBLIC, null);
            mUserToken = prefs.getString(PROPERTY_USER_TOKEN_PUBLIC, null);
        }
        return prefs;
    }
    private void saveToken(Context context, boolean authSpecial){
        // 1.ローカルのSerializedへData保存
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if(authSpecial){
            editor.putString(PROPERTY_UUID_PRIVATE, mUuid);
            editor.putString(PROPERTY_USER_TOKEN_PRIVATE, mUserToken);
        } else {
            editor.putString(PROPERTY_UUID_PUBLIC, mUuid);
            editor.putString(PROPERTY_USER_TOKEN_PUBLIC, mUserToken);
        }
        editor.apply();
    }

    /**
     * Any exception thrown here propagates out of the constructors, so the factories never store a
     * half-built instance.
     */
    private void load(Context context){
        try {
            JSONObject json = RequestUtils.registerUser(context, mUuid);
            try{
                // JSONObject.getString throws if the key is absent; the empty catch then keeps the
                // previous id instead of failing the whole load.
                String uuid = json.getString("terminal_id");
                if(uuid!=null){
                    mUuid = uuid;
                }
            }catch(Exception ignored){
            }
            try{
                String userToken = json.getString("user_token");
                if(userToken!=null){
                    mUserToken = userToken;
                }
            }catch(Exception ignored){
            }
            // These three getBoolean calls are unguarded: a missing key throws JSONException and
            // sends control to setFailData.
            mIsAuthTwitter = json.getBoolean("twitter_login_status");
            mIsAuthFacebook = json.getBoolean("facebook_login_status");
            mOpenrecConnectStatus = json.getBoolean("openrec_connect_status");

            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
            editor.putString(PROPERTY_UUID, mUuid);
            editor.putString(PROPERTY_USER_TOKEN, mUserToken);
            editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);
            editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);
            editor.putBoolean(PROPERTY_OPENREC_CONNECT_STATUS, mOpenrecConnectStatus);
            editor.apply();

        } catch (RequestUtils.NetworkException | JSONException e) {
            // Only the three flags are reset; the id and token stay as they are in memory,
            // possibly already replaced above but not yet saved.
            setFailData(context);
            throw new RuntimeException(e);
        }catch (Exception e2){
            setFailData(context);
            throw new RuntimeException(e2);
        }
    }

    /**
     * Clears the login flags in memory and in storage, and leaves the id, token and icon file
     * untouched.
     */
    private void setFailData(Context context){
        mIsAuthTwitter = false;
        mIsAuthFacebook = false;
        mOpenrecConnectStatus = false;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);
        editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);
        editor.putBoolean(PROPERTY_OPENREC_CONNECT_STATUS, mOpenrecConnectStatus);
        editor.apply();
    }

    /**
     * The context matters only on the first call. Later calls return the cached instance without
     * contacting the server. If the constructor throws, instance stays null, so the next call
     * tries again.
     */
    public static LoginUserInfo getInstance(Context context) {
        synchronized (sLock) {
            if (instance == null) {
                instance = new LoginUserInfo(context);
            }
            return instance;
        }
    }

    /**
     * Unlike getInstance, this reloads from the server on every call, even when the instance
     * already exists.
     */
    public static LoginUserInfo getInstanceAndLoad(Context context, boolean authSpecial) {
        synchronized (sLock) {
            if (instance == null) {
                instance = new LoginUserInfo(context, authSpecial);
            } else {
                // The returned preferences are ignored; the call is there to overwrite mUuid and
                // mUserToken with the chosen slot's values before load sends the id.
                instance.refreshToken(context, authSpecial);
                instance.load(context);
                instance.saveToken(context, authSpecial);
            }
            return instance;
        }
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUserToken() {
        return mUserToken;
    }

    public boolean isAuthTwitter() {
        return mIsAuthTwitter;
    }

    /**
     * Updates memory and storage together. The change applies to the shared flag only and is not
     * written to either slot.
     */
    public void setAuthTwitter(Context context, boolean authTwitter) {
        mIsAuthTwitter = authTwitter;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);
        editor.apply();
    }

    public boolean isAuthFacebook() {
        return mIsAuthFacebook;
    }

    public boolean isOpenrecConnectStatus() {
        return mOpenrecConnectStatus;
    }

    public void setAuthFacebook(Context context, boolean authFacebook) {
        mIsAuthFacebook = authFacebook;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);
        editor.apply();
    }

    public String getIconFile(){
        return mIconFile;
    }

    /**
     * Expects the token and flags under a "data" object, using the same key names as the stored
     * properties. If a getter throws partway, the fields already assigned keep their new values,
     * but nothing is saved because apply is never reached.
     */
    public void saveJson(Context context, JSONObject json){
        try{
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
            JSONObject dataJson = json.getJSONObject("data");
            mUserToken = dataJson.getString(PROPERTY_USER_TOKEN);
            editor.putString(PROPERTY_USER_TOKEN, mUserToken);

            mIsAuthTwitter = dataJson.getBoolean("twitter_login_status");
            editor.putBoolean(PROPERTY_IS_AUTH_TWITTER, mIsAuthTwitter);

            mIsAuthFacebook = dataJson.getBoolean("facebook_login_status");
            editor.putBoolean(PROPERTY_IS_AUTH_FACEBOOK, mIsAuthFacebook);

            // optString does not throw when icon_file is absent, unlike the getters above.
            mIconFile = dataJson.optString(PROPERTY_ICON_FILE);
            editor.putString(PROPERTY_ICON_FILE, mIconFile);
            editor.apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "mUserToken='" + mUserToken + '\'' +
                ", mUuid='" + mUuid + '\'' +
                ", mIsAuthTwitter=" + mIsAuthTwitter +
                ", mIsAuthFacebook=" + mIsAuthFacebook +
                ", mIconFile='" + mIconFile + '\'' +
                '}';
    }

}
