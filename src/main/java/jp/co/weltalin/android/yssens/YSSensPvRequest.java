/*
 * Sends a page-view request on a new thread and keeps the B cookie from the response in a static
 * field. startBcookieSync then writes that field to private shared preferences, where getBcookie
 * and LogUtil.getCookies read it. The listener gets requestStart and then either requestSuccess or
 * requestFail, all on the request thread.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * ページビューリクエスト（GET {host}/pv?s=SpaceID[&p=パラメータのJSON]）でBクッキーを取得します。
 * リクエストは別スレッドで行い、リスナーもそのスレッドから呼ばれます。
 * 取得したBクッキーは startBcookieSync() で保存され、ログ送信（LogUtil.getCookies()）に使われます。
 */
public class YSSensPvRequest {
	/**
	 * Shared by every instance and thread. It holds the last fetched cookie and stays null until a
	 * request succeeds.
	 */
	private static volatile String fetchedBcookie = null;
	private final Context context;
	private YSSensPvRequestListener listener;

	public YSSensPvRequest(Context context) {
		this.context = context;
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("yssens", Context.MODE_PRIVATE);
	}

	/**
	 * @return 保存済みのBクッキー。まだ無ければ null
	 */
	public String getBcookie() {
		return prefs(context).getString("B", null);
	}

	public void setYSSensPvRequestListener(YSSensPvRequestListener listener) {
		this.listener = listener;
	}

	public void pvRequest(final String spaceId, final YSSensPageParams params) {
		new Thread(new Runnable() {
			public void run() {
				if (listener != null) listener.requestStart();
				String error = null;
				try {
					// SensorCore must have been created and started, since the scheme and host
					// come from it.
					SensorCore core = SensorCore.getInstance();
					String url = (core.isHttpsEnabled() ? "https://" : "http://") + core.getHost() + "/pv?s=" + URLEncoder.encode(spaceId, "UTF-8")
							+ (params == null ? "" : "&p=" + URLEncoder.encode(params.toJSON(), "UTF-8"));
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					int status = conn.getResponseCode();
					String setCookie = conn.getHeaderField("Set-Cookie");
					conn.disconnect();
					String bcookie = null;
					// Only a 200 response with a Set-Cookie header is searched. If several B
					// cookies parse, the last one wins.
					if (status == 200 && setCookie != null) {
						for (HttpCookie cookie : HttpCookie.parse(setCookie)) {
							if (cookie.getName().equals("B")) bcookie = cookie.getValue();
						}
					}
					if (bcookie != null) fetchedBcookie = bcookie;
					else error = "HTTP " + status;
				} catch (Exception e) {
					error = LogUtil.stackTraceOf(e);
				}
				if (error == null) {
					if (listener != null) listener.requestSuccess();
				} else {
					LogUtil.error("ページビューリクエストに失敗しました " + error);
					if (listener != null) listener.requestFail(new YSSensPvRequestErrorInfo(error));
				}
			}
		}).start();
	}

	/**
	 * 取得したBクッキーを保存します。
	 */
	public void startBcookieSync() {
		// Does nothing until a request has succeeded. commit writes synchronously before
		// returning.
		if (fetchedBcookie != null) prefs(context).edit().putString("B", fetchedBcookie).commit();
	}
}
