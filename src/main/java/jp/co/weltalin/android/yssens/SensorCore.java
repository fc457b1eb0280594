/*
 * Holds the analytics configuration and drives the log pipeline. log builds one JSON record per
 * action and appends it to the LogStore. A main-looper timer calls flush every interval; flush
 * reads all stored rows and hands them, with their IDs, to LogSender, and LogSender's sending flag
 * blocks a second flush meanwhile. start must run before log, flush or getScreenOrientation,
 * because it sets context and logStore. Send responses come back through onSendResponse and reach
 * the observers.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Properties;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDKの本体。設定を保持し、ログをLogStoreに保存して、一定間隔（CONFIG_KEY_FLUSH_FREQUENCY_SECONDS）で
 * LogSenderに送信させます。送信結果はObserverに通知します。
 */
class SensorCore extends Observable {
	/**
	 * Each create call replaces this, and getInstance returns null until the first create.
	 */
	private static SensorCore instance = null;
	Context context = null;
	private volatile boolean started = false;
	private String spaceId;
	private String host;
	private int compressionLevel;
	private boolean https;
	private boolean debug;
	private String appName;
	private String appVersion;
	private LogStore logStore;

	private SensorCore() {}

	static synchronized SensorCore create() {
		instance = new SensorCore();
		return instance;
	}

	static synchronized SensorCore getInstance() {
		return instance;
	}

	void start(Context activity, Properties config) {
		// The application context is kept, so the stored context does not hold on to the activity.
		context = activity.getApplicationContext();
		spaceId = config.getProperty(YSmartSensor.CONFIG_KEY_APP_SPACEID);
		host = config.getProperty(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION);
		// A missing key falls back to Deflater's default level, -1. A non-numeric value throws
		// NumberFormatException out of start.
		compressionLevel = Integer.parseInt(config.getProperty(YSmartSensor.CONFIG_KEY_COMPRESSION,
				Integer.toString(Deflater.DEFAULT_COMPRESSION)));
		https = "1".equals(config.getProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT));
		debug = "1".equals(config.getProperty(YSmartSensor.CONFIG_KEY_YQL_DEBUG));
		LogUtil.consoleLog = "1".equals(config.getProperty(YSmartSensor.CONFIG_KEY_CONSOLE_LOG));
		appName = config.getProperty(YSmartSensor.CONFIG_KEY_APP_NAME, "");
		appVersion = config.getProperty(YSmartSensor.CONFIG_KEY_APP_VERSION, "");
		logStore = new LogStore(context, Integer.parseInt(config.getProperty(YSmartSensor.CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS, "1000")));
		LogSender.getInstance().setHost(host);

		// Converts seconds to milliseconds, so the default "30" gives 30000 ms. The runnable
		// reposts itself after each flush, so flushes keep repeating on the main thread.
		final long interval = 1000L * Integer.parseInt(config.getProperty(YSmartSensor.CONFIG_KEY_FLUSH_FREQUENCY_SECONDS, "30"));
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				flush();
				handler.postDelayed(this, interval);
			}
		}, interval);
		// Set last, so isStarted stays false if any parse above throws.
		started = true;
	}

	boolean isStarted() {
		return started;
	}

	/**
	 * 1件のログを作成して保存します。
	 */
	boolean log(ActionType action, long spaceId, YSSensPageParams pParam, LinkInfo linkInfo, ClickParams cParam) {
		try {
			JSONObject record = new JSONObject();
			record.put("action", action.name());
			record.put(YSmartSensor.KEY_SPACEID, Long.toString(spaceId));
			// The timestamp is in whole seconds: 1234567 ms becomes "1234".
			record.put("_ts", Long.toString(System.currentTimeMillis() / 1000));
			if (pParam != null) record.put(YSmartSensor.KEY_PARAMS, pParam.toJSONObject());
			if (linkInfo != null) record.put(YSmartSensor.KEY_LINKDATA, linkInfo.toJson());
			if (cParam != null) record.put("click", cParam.toJSONObject());
			return logStore.add(record.toString());
		} catch (Exception e) {
			LogUtil.error(LogUtil.stackTraceOf(e));
			return false;
		}
	}

	/**
	 * 保存中のログの送信を始めます。送信中、または保存中のログが無い時は false
	 */
	synchronized boolean flush() {
		try {
			// Only one batch is in flight at a time. The flag is set true below before enqueueing,
			// and while it stays true, later flushes return false.
			if (LogSender.isSending()) return false;
			JSONArray logs = new JSONArray();
			ArrayList keys = new ArrayList();
			logStore.read(logs, keys);
			// When nothing is stored, no send starts and the flag is left unchanged.
			if (keys.isEmpty()) return false;
			LogSender.setSending(true);
			return LogSender.getInstance().enqueueSend(logs, keys);
		} catch (Exception e) {
			LogUtil.error(LogUtil.stackTraceOf(e));
			return false;
		}
	}

	void onSendResponse(JSONObject response) {
		// Observable notifies only after setChanged, so without it observers would hear nothing.
		setChanged();
		notifyObservers(response);
	}

	boolean setBatchParam(String key, String value) {
		return LogSender.getInstance().putBatchParam(key, value);
	}

	boolean unsetBatchParam(String key) {
		return LogSender.getInstance().removeBatchParam(key);
	}

	boolean hasSpaceId() {
		return LogUtil.isNotEmpty(spaceId);
	}

	String getSpaceId() {
		return spaceId;
	}

	String getHost() {
		return host;
	}

	int getCompressionLevel() {
		return compressionLevel;
	}

	boolean isHttpsEnabled() {
		return https;
	}

	boolean getDebugParam() {
		return debug;
	}

	String getAppName() {
		return appName;
	}

	String getAppVersion() {
		return appVersion;
	}

	LogStore getLogStore() {
		return logStore;
	}

	/**
	 * 横向きなら "1"、それ以外は "0"
	 */
	String getScreenOrientation() {
		// Needs the context set by start. Any orientation other than landscape, including
		// undefined, gives "0".
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0";
	}
}
