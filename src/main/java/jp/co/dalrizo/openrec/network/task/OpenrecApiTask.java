/*
 * Runs queued API requests one at a time on a worker thread that each task instance starts on
 * demand. Each raw reply or failure goes to the subclass's onResponse or onHttpError on that
 * thread. Before sending, every request gets signed headers built from the stored login info. The
 * worker stops once its queue drains, and mTaskLock guards that handoff so that the next
 * addTaskData starts a new worker.
 */
package jp.co.dalrizo.openrec.network.task;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import jp.co.dalrizo.openrec.model.LoginUserInfo;
import jp.co.dalrizo.openrec.network.OpenrecErrorException;
import jp.co.dalrizo.openrec.network.OpenrecHttpClient;
import jp.co.dalrizo.openrec.network.model.OpenrecErrorData;
import jp.co.dalrizo.openrec.network.model.RequestData;
import jp.co.dalrizo.openrec.network.model.ResponseData;
import jp.co.dalrizo.openrec.network.model.ResponseNoData;
import jp.co.dalrizo.openrec.util.RequestUtils;

/********************************************************************************************
 *
 * OpenrecApiTaskクラス
 *
 * 			OpenREC.tvのAPI処理を行うクラス
 *
 ********************************************************************************************/
public abstract class OpenrecApiTask {

	/**
	 * Guards mOpenrecApiThread; addTaskData, cancelAllRequest and run take it before the worker's
	 * own monitor.
	 */
	private Object mTaskLock = new Object();

	public static final int GET = 1;
	public static final int POST = 2;
	public static final String SUCCESS_CODE = "0";
	public static final String ERROR_CODE = "-1";

	private OpenrecApiTaskThread mOpenrecApiThread = null;

	public void addTaskData(RequestData data) {
		synchronized (mTaskLock) {
			if (mOpenrecApiThread == null) {
				mOpenrecApiThread = new OpenrecApiTaskThread(data);
				mOpenrecApiThread.start();
			} else {
				mOpenrecApiThread.addTaskData(data);
			}
		}
	}

	public void cancelAllRequest() {
		synchronized (mTaskLock) {
			if (mOpenrecApiThread != null) mOpenrecApiThread.cancelAllRequest();
			mOpenrecApiThread = null;
		}
	}

	private class OpenrecApiTaskThread extends Thread {

		private boolean mIsActive;
		private List<RequestData> mRequestDataList;
		private RequestData mRunningData;

		public OpenrecApiTaskThread(RequestData data) {
			this.mRequestDataList = new ArrayList<RequestData>();
			this.mRunningData = null;
			addTaskData(data);
		}

		public synchronized void addTaskData(RequestData data) {
			this.mIsActive = true;
			// A request equal to the one now running, or to one already queued, is dropped. For
			// example, a second identical comment-list fetch added while the first is still queued
			// or running does not run again.
			if (!(mRunningData != null && mRunningData.equals(data))) {
				if (mRequestDataList.indexOf(data) < 0) {
					mRequestDataList.add(data);
				}
			}
		}

		public synchronized void cancelAllRequest() {
			this.mIsActive = false;
			mRequestDataList.clear();
		}

		/**
		 * Takes the head of the queue and records it as the running request. An empty queue marks
		 * the worker inactive and returns null, and a cancelled worker also returns null.
		 */
		private synchronized RequestData getNextData() {
			if (this.mIsActive) {
				if (mRequestDataList.size() > 0) {
					this.mRunningData = mRequestDataList.get(0);
					mRequestDataList.remove(0);
					return this.mRunningData;
				} else {
					this.mIsActive = false;
				}
			}
			return null;
		}

		public synchronized boolean isActive() {
			return mIsActive;
		}

		public synchronized void cancel() {
			this.mIsActive = false;
		}

		@Override
		public void run() {
			while (this.isActive()) {
				RequestData data = null;
				// Fetching the next request and clearing mOpenrecApiThread happen together under
				// mTaskLock, so addTaskData cannot queue onto a worker that has already decided to
				// exit.
				synchronized (mTaskLock) {
					data = getNextData();
					if (data == null) {
						mOpenrecApiThread = null;
						return;
					}
				}
				// The request runs outside mTaskLock, so new requests can be queued while the HTTP
				// call blocks.
				try {
					Map<String, String> header = getHeaders(data.url, data.con);
					String response = OpenrecHttpClient.doRequest(header, data);
					onResponse(data, response);
				} catch (OpenrecErrorException httpE) {
					onHttpError(data, httpE);
				} catch (RuntimeException e) {
					// A runtime failure ends this worker. It detaches itself only if it is still
					// the current one, so the next addTaskData starts a fresh worker.
					synchronized (mTaskLock) {
						if (mOpenrecApiThread == this) mOpenrecApiThread = null;
					}
					throw e;
				}
			}
		}

	}

	protected abstract void onResponse(RequestData requestData, String response);

	protected abstract void onHttpError(RequestData requestData, OpenrecErrorException httpE);

	public static ResponseNoData fromJson(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		Gson gson = builder.create();
		ResponseNoData resp = gson.fromJson(json, ResponseNoData.class);
		return resp;
    }

	public static <T> ResponseData<T> fromJson(String json, Type typeOfT) {
		GsonBuilder builder = new GsonBuilder();
		builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		Gson gson = builder.create();
		ResponseData<T> resp = gson.fromJson(json, typeOfT);
		return resp;
    }

	public static <T> OpenrecErrorData getErrorData(ResponseData<T> resp) {
		return new OpenrecErrorData(resp.getErrorMessage(), resp.getErrorUrl());
	}

	protected Map<String, String> getHeaders(String url, Context con) throws OpenrecErrorException {
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

		try {
			headers.putAll(getAdditionalHeader(con));
		} catch (IllegalStateException e) {
			throw new OpenrecErrorException(e, url);
		}

		return headers;
	}

	protected static Map<String, String> getAdditionalHeader(Context con) {
		LoginUserInfo luInfo = LoginUserInfo.getInstance(con);
		String uuid = luInfo.getUuid();
		String userToken = luInfo.getUserToken();
		String appKey = RequestUtils.getAppKey(con);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Uuid", uuid);
		headers.put("Key", appKey);
		String randomString = randomString(20);
		String encrypt;
		// Token is the lowercase hex SHA-1 of the random string with the user token appended, and
		// the same random string is sent as Random.
		encrypt = sha1(randomString + userToken);
		headers.put("Token", encrypt);
		headers.put("Random", randomString);
		headers.put("App-Ver", "2.10");
		return headers;
	}

	protected static String randomString(int length){
        StringBuilder sb = new StringBuilder();
        SecureRandom rn = new SecureRandom();
        for(int i = 0; i < length; i++){
            // nextInt(26) gives 0 to 25, so each character is an uppercase letter from 'A' to 'Z';
            // for example, 2 gives 'C'.
            char c = (char)(rn.nextInt(26)+'A');
            sb.append(c);
        }
        return sb.toString();
    }

	protected static String sha1(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] sha1hash = md.digest(s.getBytes());
			StringBuilder builder = new StringBuilder();;
			for(byte b : sha1hash) {
				// "%02x" prints each byte as two lowercase hex digits and a negative byte as its
				// unsigned value (-1 gives "ff"), so a SHA-1 digest yields 40 characters.
				builder.append(String.format("%02x", b));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

}
