/*
 * Writes SDK messages to the Android log under one tag: debug output only while consoleLog is set,
 * errors always. The log, report and exception helpers all end in debug or error, some adding a
 * stack trace or a category and type prefix. It also holds small string helpers and reads the
 * stored B cookie and the time-zone offset.
 */
package jp.co.weltalin.android.yssens;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * SDK内のログ出力と文字列処理のヘルパー。デバッグログは CONFIG_KEY_CONSOLE_LOG が "1" の時だけ出力します。
 */
final class LogUtil {
	private static final String TAG = "YSmartSensor";
	/**
	 * Set by SensorCore.start from the console-log config value. It is volatile so every logging
	 * thread sees the latest setting.
	 */
	static volatile boolean consoleLog = false;

	private LogUtil() {}

	static void debug(String message) {
		if (consoleLog) Log.d(TAG, message);
	}

	static void error(String message) {
		Log.e(TAG, message);
	}

	static void log(String message) {
		debug(message);
	}

	static void log(String message, Throwable e) {
		error(message + " " + stackTraceOf(e));
	}

	static void log(LogCategory category, ErrorType type, String message) {
		error(category + " " + type + " " + message);
	}

	static void reportError(LogCategory category, ErrorType type, String message) {
		log(category, type, message);
	}

	static void logError(String message) {
		error(message);
	}

	static void logException(String message, Throwable e) {
		log(message, e);
	}

	static String stackTraceOf(Throwable e) {
		return Log.getStackTraceString(e);
	}

	static String toLogString(Throwable e) {
		return stackTraceOf(e);
	}

	static String encodeBytes(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}

	static String join(List<String> list, char separator) {
		return TextUtils.join(String.valueOf(separator), list);
	}

	static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	/**
	 * YSSensPvRequest.startBcookieSync() が保存したBクッキー
	 */
	static Map<String, String> getCookies() {
		Map<String, String> cookies = new HashMap<String, String>();
		// Until startBcookieSync has stored a cookie, no B entry is added and the map is empty.
		// SensorCore must be started first, because its context is read here.
		String bcookie = YSSensPvRequest.prefs(SensorCore.getInstance().context).getString("B", null);
		if (bcookie != null) cookies.put("B", bcookie);
		return cookies;
	}

	/**
	 * UTCとの差（分）。日本時間では "-540"
	 */
	static String getTimezoneOffset() {
		// Java offsets are east-positive milliseconds. Negating and dividing by 60000 gives
		// minutes west of UTC: +9 h is 32400000 ms, which gives -540.
		return Integer.toString(-TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
	}
}
