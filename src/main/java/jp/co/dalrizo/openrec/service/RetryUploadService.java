/*
 * Resets upload state for a retry and then triggers a key request. uploadForceRetry starts this
 * service with the connectivity extra false. onHandleIntent does nothing without an app key.
 * Otherwise, on the first forced retry in the process, it resets a stored retry status and every
 * upload row's initial_uploading_status to 0. Each handled intent with a key then calls
 * requestKey, which stores the application context and reflectively invokes a method named
 * requestS3Keys. onObtainKeys later starts RetryUploadServieProc with the keys through that stored
 * context, so requestKey must have run first.
 */
package jp.co.dalrizo.openrec.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.co.dalrizo.openrec.database.DbManager;
import jp.co.dalrizo.openrec.database.UploadTargetsData;
import jp.co.dalrizo.openrec.util.LogUtils;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 *  RetryUploadServiceclass
 */
public class RetryUploadService extends IntentService {
	/**classname */
	private static final String TAG = "RetryUploadService";
	/**mDataList */
	private ArrayList<UploadTargetsData> mDataList;
	private DbManager mDbManager;
	private static Context mContext = null;
	/**
	 * Static, so the reset runs at most once per process; later forced retries only reach
	 * requestKey.
	 */
	private static boolean sExecutedForceRetry = false;
	/**
	 * Extra key; true marks an intent sent on a connectivity change, and a missing extra counts as
	 * false.
	 */
	public static final  String FROMNETWORKKEY = "connectivity";
	
	public RetryUploadService() {
		super("RetryUploadService");
	}

	/**
	 * uploadForceRetry
	 * 
	 */
	public static void uploadForceRetry(Context con) {
		LogUtils.LOGD(TAG, "uploadForceRetry");
		Intent intentRetry = new Intent(con, RetryUploadService.class);
		intentRetry.putExtra(FROMNETWORKKEY, false);
		con.startService(intentRetry);
	}

	/**
	 * onCreateamethod
	 * 
	 */
	@Override
	public void onCreate() {
		LogUtils.LOGD(TAG, "onCreate");
		super.onCreate();

		RequestUtils.prepare(this);
	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onHandleIntent
	 * 
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		LogUtils.LOGD(TAG, "onHandleIntent");

		// アプリキーがないときはリトライデータの情報も取得しない
		String accessToken = RequestUtils.getAppKey(this.getApplicationContext());
		// Without an app key nothing runs, including requestKey.
		if (accessToken != null) {
			boolean isConnectivityChange = intent.getBooleanExtra(FROMNETWORKKEY, false);
			SharedPreferences sp = getSharedPreferences("db_openrec", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			if (!isConnectivityChange) {
				// 強制リトライイベント
				if (!sExecutedForceRetry) {
					sExecutedForceRetry = true;
					// A missing preference reads as 1, so it is also written as 0.
					int status = sp.getInt("openrec_retry_uploading_status", 1);
					if (status == 1) {
						editor.putInt("openrec_retry_uploading_status", 0);
						editor.apply();
					}
					mDataList = new ArrayList<UploadTargetsData>();
					mDbManager = DbManager.getInstance(getApplicationContext());
					mDataList = mDbManager.getUploadTargetsDataList();
					// Every stored row gets initial_uploading_status 0 and is saved one by one.
					for (UploadTargetsData data : mDataList) {
						data.initial_uploading_status = 0;
						mDbManager.updateUploadTargets(data);
					}
				} else {
					LogUtils.LOGD(TAG, "On network connectivity change");
				}
			} else {
				LogUtils.LOGD(TAG, "On network connectivity change");
			}
			requestKey();
		}
	}

	/**
	 * requestKey
	 */
	private void requestKey() {
		mContext = this.getApplicationContext();
		String className 	= "jp.co.dalrizo.openrec.Openrec";
		String methodName 	= "requestS3Keys";
		Method[] declaredMethods = null;
		// クラス取得
		Class<?> cls = getClass(className);
		try {
			if (cls != null) {
				// クラスのメソッドを取得
				declaredMethods = cls.getDeclaredMethods();
			}
			for (Method method : declaredMethods) {
				// Every declared method with this name is called with no arguments; the plain
				// Object receiver is ignored only for a static method.
				if (method.getName().equals(methodName)) {
					method.setAccessible(true);
					method.invoke(new Object());
				}
			}
		} catch (NullPointerException e) {
		} 
		catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * reflection
	 * @param String className
	 * @return Class<?>
	 */
	private Class<?> getClass(String className) {
		Class<?> classes = null;
		// Returns null for a null or empty name and for any lookup failure.
		if ((className == null) || (className.length() <= 0)) {
			return null;
		}
		try {
			classes = Class.forName(className);
		} catch (Exception e) {
		}
		return classes;
	}

	/**
	 * 
	 * @param accessKey
	 *            access Key
	 * @param secretKey
	 *            secret Key
	 */
	public static final void onObtainKeys(String accessKey, String secretKey) {
		LogUtils.LOGD(TAG, "onObtainKeys");
		// Uses the context stored by requestKey; it is null if requestKey has not run in this
		// process.
		Intent intent = new Intent(mContext, RetryUploadServieProc.class);
		intent.putExtra("ACCESS_KEY", accessKey);
		intent.putExtra("SECRET_KEY", secretKey);
		mContext.startService(intent);
	}
}
