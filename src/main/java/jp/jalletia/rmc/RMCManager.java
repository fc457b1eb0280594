/*
 * Singleton front for a native library that is loaded when the class loads. Each rmc_app_* call
 * except rmc_app_regist gathers a device description, a terminal id and the stored user id, clears
 * the cached result and message, and passes them to a native call. check_connect_result reads an
 * outcome from native code into an RMCResultObject and caches its result and message for
 * rmc_get_message. create must run first, because the id lookups read JavaUtil.getContext() and
 * native init receives a package name.
 */
package jp.jalletia.rmc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class RMCManager {

	private static final String TAG = RMCManager.class.getSimpleName();

	/**
	 * シングルトン
	 */
	private static RMCManager instance_ = new RMCManager();
	public static RMCManager getInstance() {
		return instance_;
	}

	/**
	 * プライベートコンストラクタ(Singleton)
	 */
	private RMCManager() {
		super();
	}

	/**
	 * 前準備
	 */
	public void create(Activity activity) {
		// JavaUtil
		JavaUtil.create(activity);

		// RMCManager
		String packageName = activity.getClass().getPackage().getName();
		// This is the Java package of the activity's class, not getPackageName(); the two differ
		// if the activity class lives in another package.
		init(packageName);
	}


	/**
	 * libjniproxy_rmc.soを読み込む
	 */
	static {
		// Runs on first use of the class, so a missing library fails at that point with
		// UnsatisfiedLinkError.
		System.loadLibrary("jniproxy_rmc");
	}

	/**
	 * The rmc_app_* calls reset these two fields, and only check_connect_result fills them.
	 */
	private int m_rmcResult = 0;
	private String m_rmcMessage = "";


	/**
	 * RMCManager初期化
	 */
	private static native void init(String className);

	/**
	 * RMCManager終了処理
	 */
	private static native void quit();

	/**
	 * アプリの初期化
	 * @param	url				RMCサーバーのURL
	 * @param	app_id			アプリID
	 * @param	version			バージョン
	 * @param	url_scheme		登録するURLスキーム
	 * @return	通信結果
	 */
	public int rmc_app_init(String url, String app_id, String version, String url_scheme) {
		String os_type = rmc_get_os_type();
		String term_id = rmc_get_term_id();
		// This is null when no user id has been stored, and it is passed to native code as it is.
		String rmc_user_id = rmc_get_user_id();

		m_rmcResult = 0;
		m_rmcMessage = "";

		JavaUtil.trace(TAG, "rmc_app_init() term_id:"+term_id+" os_type:"+os_type);
		return appInit(url, app_id, os_type, term_id, rmc_user_id, version, url_scheme);
	}
	private static native int appInit(String url, String app_id, String os_type, String term_id, String rmc_user_id, String version, String url_scheme);

	/**
	 * アプリのチェック
	 * @param	url				RMCサーバーのURL
	 * @param	app_id			アプリID
	 * @return	通信結果
	 */
	public int rmc_app_check(String url, String app_id) {
		String os_type = rmc_get_os_type();
		String term_id = rmc_get_term_id();
		String rmc_user_id = rmc_get_user_id();

		m_rmcResult = 0;
		m_rmcMessage = "";

		JavaUtil.trace(TAG, "rmc_app_check() term_id:"+term_id+"os_type:"+os_type);
		return appCheck(url, app_id, os_type, term_id, rmc_user_id);
	}
	private static native int appCheck(String url, String app_id, String os_type, String term_id, String rmc_user_id);

	/**
	 * アプリの開始記録
	 * @param	url				RMCサーバーのURL
	 * @param	app_id			アプリID
	 * @return	通信結果
	 */
	public int rmc_app_start(String url, String app_id) {
		String os_type = rmc_get_os_type();
		String term_id = rmc_get_term_id();
		String rmc_user_id = rmc_get_user_id();


		m_rmcResult = 0;
		m_rmcMessage = "";

		JavaUtil.trace(TAG, "rmc_app_start() term_id:"+term_id+" os_type:"+os_type);
		return appStart(url, app_id, os_type, term_id, rmc_user_id);
	}
	private static native int appStart(String url, String app_id, String os_type, String term_id, String rmc_user_id);

	/**
	 * アプリの終了記録
	 * @param	url				RMCサーバーのURL
	 * @param	app_id			アプリID
	 * @param	score			スコア
	 * @return	通信結果
	 */
	public int rmc_app_end(String url, String app_id, String score) {
		String os_type = rmc_get_os_type();
		String term_id = rmc_get_term_id();
		String rmc_user_id = rmc_get_user_id();

		m_rmcResult = 0;
		m_rmcMessage = "";

		JavaUtil.trace(TAG, "rmc_app_end() term_id:"+term_id+" os_type:"+os_type);
		return appEnd(url, app_id, os_type, term_id, rmc_user_id, score);
	}
	private static native int appEnd(String url, String app_id, String os_type, String term_id, String rmc_user_id, String score);

	/**
	 * URLスキームの登録
	 * @param	url_scheme		登録するURLスキーム
	 * @return	登録結果
	 */
	public int rmc_app_regist(String url_scheme) {
		JavaUtil.trace(TAG, "rmc_app_regist() url_scheme:"+url_scheme);
		return appRegist(url_scheme);
	}
	private static native int appRegist(String url_scheme);

	/**
	 * 通信チェック
	 * @param	result			通信結果を格納
	 * @return	ネイティブ側の通信結果
	 */
	public int check_connect_result(RMCResultObject result) {
		int ret = checkConnectResult(result);

		// The result and message are cached after the native call, so rmc_get_message returns the
		// message from the most recent check.
		m_rmcResult = result.getResult();
		m_rmcMessage = result.getMessage();

		return ret;
	}
	private static native int checkConnectResult(RMCResultObject result);

	/**
	 * 通信チェック
	 * @return	通信結果
	 */
	public int check_connect_result_event() {

		JavaUtilEvent.event_proc();

		// The object starts at 0 and "", so if native code leaves it untouched the result is 0.
		RMCResultObject rmcObj = new RMCResultObject(0, "");

		check_connect_result(rmcObj);
		// This returns the object's result, not the native return value, which
		// check_connect_result gives back but which is ignored here.
		int ret = rmcObj.getResult();

		JavaUtil.trace(TAG, "ret:"+ret+"msg:"+rmcObj.getMessage());

		return ret;
	}

	/**
	 * メッセージ取得
	 * @param	なし
	 * @return	メッセージ
	 */
	public String rmc_get_message() {
		return m_rmcMessage;
	}

	/**
	 * 端末IDを取得します。
	 * @return	端末IDを返します。
	 */
	public String rmc_get_term_id() {
		String android_id = Settings.Secure.getString(JavaUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Joins Build.SERIAL and ANDROID_ID with a comma; a null ANDROID_ID shows up as the text
		// "null".
		return Build.SERIAL + "," + android_id;
	}

	/**
	 * OSタイプを取得します。
	 * @return	OSタイプを返します。
	 */
	public String rmc_get_os_type() {
		// A literal "0" comes first, then manufacturer, model and release, separated by ';'. For
		// example, "Acme", "X1" and "9" give "0;Acme;X1;9".
		String os_type = "0;" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE;
		return os_type;
	}



	private static final String RMC_USER_ID = "rmc_user_id";

	/**
	 * RMCのユーザーIDをセットします。
	 * @param	rmc_user_id	RMCのユーザーID文字列をセットします。
	 * Java側のpreferenceに保存されます。
	 * @return	0
	 */
    public int rmc_set_user_id(String rmc_user_id) {

    	final String nowId = rmc_get_user_id();

    	// "0" is treated as a request to clear the stored id.
    	if (rmc_user_id.equals("0")) {
    		rmc_user_id = null;
    	}

    	// Writes only when nothing is stored yet or the new value is null. A stored id is never
    	// replaced by a different non-null id. For example, with "42" stored, "77" leaves it
    	// unchanged, while "0" removes it, because putString with null removes the key.
    	if(nowId == null || rmc_user_id == null) {
            SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(JavaUtil.getContext());
            SharedPreferences.Editor preEditor=pref.edit();
            preEditor.putString(RMC_USER_ID, rmc_user_id);
            preEditor.commit();
        }

        // Returns 0 whether or not anything was written.
        return 0;
    }

	/**
	 * RMCのユーザーIDを取得します。
	 * @return	RMCのユーザーID文字列を返します。
	 */
    public String rmc_get_user_id(){
    	SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(JavaUtil.getContext());
        // Returns null when no id has been set or the id has been cleared.
        String rmc_user_id = pref.getString(RMC_USER_ID, null);

        return rmc_user_id;
    }

	/**
	 * 文字列のBlowFish暗号化
	 * @param	orgStr	暗号化する元データ
	 * @param	conver	文字コード変換の有無
	 * @return	暗号化した文字列
	 */
	private static native String encodeStringBlowFish(String orgStr, boolean conver);

	/**
	 * 文字列のBlowFish復号
	 * @param	orgStr	暗号化した文字列
	 * @param	conver	文字コード変換の有無
	 * @return	復号した文字列
	 */
	private static native String decodeStringBlowFish(String orgStr, boolean conver);
}
