/*
 * Sends stored log records to a remote query endpoint over HTTP or HTTPS, and deletes them from
 * the log store once the server accepts the send. enqueueSend hands a SendTask to a small thread
 * pool. sendAndDiscard calls sendLogs, deletes the given keys on success, then clears the static
 * sending flag. sendLogs builds the shared HTTP client lazily and refreshes the advertising keys
 * in the static batchParams. It then wraps the records and batchParams into a gzip-compressed,
 * encoded query, posts it as form field q, and passes the status and body to
 * SensorCore.onSendResponse.
 */
package jp.co.weltalin.android.yssens;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * SensorCoreクラスからの呼び出しを受け、ログファイルの削除や送信をクライアント上で行います.
 * 
 */

class LogSender {

  /**
   * Shared instance, created lazily by getInstance.
   */
  protected static LogSender instance = null;
  /**
   * Parameters sent with every batch under key bp. All instances share this object;
   * initBatchParams creates it on first use, and each mutation shown here happens while holding
   * batchLock.
   */
  private static JSONObject batchParams = null;
  private static final Object batchLock = new Object();
  /**
   * True while a send is in progress. It is read and written through isSending and setSending
   * under sendingLock, and cleared when a send finishes or a task cannot be queued.
   */
  private static volatile boolean sending = false;
  private static final Object sendingLock = new Object();
  /**
   * Host that buildUrl puts into the request URL; setHost replaces it for all instances.
   */
  private static String host = "logql.example";
  private static final String sdkVersion = YSmartSensor.getSdkVersion();
  /**
   * Pool sizing: 2 core threads, a maximum of 4, and a 90-second keep-alive. Because the queue
   * given to the executor is unbounded, tasks wait in it once both core threads are busy, and the
   * pool does not grow past 2 threads.
   */
  private static final int CRSSUE_MAX = 4;
  private static final int CRSSUE_1 = 2;
  private static final int CRSSUE_KEEPALIVE = 90;
  /**
   * Replaced by a newly loaded provider on each sendLogs call, just before addAdvertisingParams
   * reads it.
   */
  AdIdProvider adIdProvider;
  SensorCore settings = null;
  private DefaultHttpClient httpClient = null;
  private SchemeRegistry schemeRegistry = null;
  /**
   * Set once initHttpClient has built httpClient, so later sends skip rebuilding the client.
   */
  private boolean clientReady = false;
  private LinkedBlockingQueue sendQueue = null;
  private ThreadPoolExecutor executor = null;

  // コンストラクタ
  public LogSender() {
    // Any exception while setting up the queue and executor is only logged, and the fields stay
    // null.
    try {
      this.settings = SensorCore.getInstance();
      this.sendQueue = new LinkedBlockingQueue();
      this.executor = new ThreadPoolExecutor(CRSSUE_1, CRSSUE_MAX, CRSSUE_KEEPALIVE,
          TimeUnit.SECONDS, sendQueue);
    } catch (Exception e) {
      LogUtil.error(LogUtil.stackTraceOf(e));
    }
  }

  /**
   * このクラスのシングルトンインスタンスを取得します。
   * 
   * @return このクラスの共有インスタンス
   */
  static LogSender getInstance() {
    if (null == instance) {
      instance = new LogSender();
    }
    return instance;
  }

  /**
   * 送信中の状態をセットする
   * 
   * @param status
   */
  protected static void setSending(boolean status) {
    synchronized (sendingLock) {
      sending = status;
    }
  }

  /**
   * 送信中の状態を返す
   * 
   * @return true : 送信中 , false : 送信なし
   */
  protected static boolean isSending() {
    synchronized (sendingLock) {
      return sending;
    }
  }

  /**
   * YQLへの送信内容を導出します。
   * 
   * @param logArray 送信ログの配列
   * @return 処理に成功した場合はYQLへの送信内容。さもなくば空文字列。
   */
  private String buildQuery(JSONArray logArray) {
    JSONObject postObj = new JSONObject();
    // Builds batchParams on first use so that bp is present in the payload.
    if (batchParams == null) {
      this.initBatchParams();
    }
    try {
      // The payload has the shape {"r": records, "bp": batch params}. bp is added under batchLock,
      // the same lock that guards its mutation.
      postObj.put("r", logArray);
      synchronized (batchLock) {
        postObj.put("bp", batchParams);
      }
    } catch (Exception e) {
      LogUtil.error(LogUtil.stackTraceOf(e));
      // If building the payload fails, the query is an empty string.
      return "";
    }
    // The compressed, encoded payload is embedded as a quoted literal in a fixed SELECT statement
    // on table s.
    String ret = "SELECT * FROM s WHERE a = '" + compress(postObj.toString()) + "'";
    return ret;
  }

  /**
   * ログ送信内容を圧縮します。
   * 
   * @param input 圧縮前のログ送信内容
   * @return 圧縮結果を導出します。
   */
  private String compress(String input) {
    try {
      byte[] data = input.getBytes("UTF-8");
      LogUtil.debug("ログ圧縮レベル: " + Integer.toString(this.settings.getCompressionLevel()));
      ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
      // The gzip stream comes from CompressingStream, which receives this sender; the compression
      // level logged above is read from settings.
      GZIPOutputStream gos = new CompressingStream(this, baos);
      gos.write(data);
      // The stream must be closed before toByteArray so that the gzip trailer is written into
      // baos.
      gos.close();
      baos.close();
      String encodedData = LogUtil.encodeBytes(baos.toByteArray());
      LogUtil.debug("圧縮前送信内容: " + input);
      LogUtil.debug("圧縮後送信内容: " + encodedData);
      return encodedData;
    } catch (Exception e) {
      LogUtil.error("ログの圧縮に失敗しました");
      LogUtil.error(LogUtil.stackTraceOf(e));
      // If compression or encoding fails, the uncompressed JSON text is returned in place of the
      // encoded data.
      return input;
    }
  }

  /**
   * YQLへアクセスするためのURLを導出します。
   * 
   * @return YQLへアクセスするためのURL。
   */
  private String buildUrl() {
    StringBuilder requestUrl = new StringBuilder(256);

    if (settings.isHttpsEnabled()) {
      requestUrl.append("https://");
    } else {
      requestUrl.append("http://");
    }

    requestUrl.append(LogSender.host);
    requestUrl.append("/v1/public/yql");
    requestUrl.append("?format=json");
    requestUrl.append("&debug=");
    // The same debug value fills both the debug and the diagnostics parameters.
    requestUrl.append(settings.getDebugParam());
    requestUrl.append("&diagnostics=");
    requestUrl.append(settings.getDebugParam());
    requestUrl.append("&yhlCompressed=1");
    requestUrl.append("&yhlURLEncoded=0");
    requestUrl.append("&yhlClient=");
    requestUrl.append("app");
    requestUrl.append("&yhlVer=");
    requestUrl.append(2);

    // The aid parameter is appended only when a context exists, since it needs the package name.
    if (settings.context != null) {
      requestUrl.append("&aid=");
      requestUrl.append(settings.context.getPackageName());
    }

    return requestUrl.toString();
  }

  /**
   * 広告IDとopt_out情報を設定します。
   */
  private void addAdvertisingParams() {
    if (batchParams == null) {
      initBatchParams();
    }
    synchronized (batchLock) {
      try {
        if (adIdProvider != null) {
          final String adId = adIdProvider.getAdvertisingId();
          final Boolean optOut = adIdProvider.isOptOut();
          // Both keys are written only when the id is non-empty and the opt-out flag is known.
          // Otherwise, any values written by an earlier send stay in batchParams.
          if (LogUtil.isNotEmpty(adId) && (optOut != null)) {
            batchParams.put("_diaidu", adId);
            batchParams.put("_diaidoo", DeviceInfo.toOnOffString(optOut));
          }
        }
      } catch (Exception e) {
        // A failure is logged and the send continues without updated advertising keys.
        LogUtil.error("batch params 作成失敗(GooglePlayService AdvertisingID)（ログの送信処理は継続されます）");
        LogUtil.error(LogUtil.stackTraceOf(e));
      }
    }
  }

  /**
   * httpClientの取得、設定
   * 
   */
  @SuppressWarnings("deprecation")
  synchronized private void initHttpClient() {
    // Builds the client only once, with HTTP/1.1, a 16 KB socket buffer, 10-second connect and
    // read timeouts, and no Expect: 100-continue handshake.
    if (!clientReady) {
      HttpParams params = new BasicHttpParams();

      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpConnectionParams.setSocketBufferSize(params, 16384);

      HttpConnectionParams.setSoTimeout(params, 10000);
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      params.setBooleanParameter("http.protocol.expect-continue", false);

      schemeRegistry = new SchemeRegistry();
      // Plain http uses port 80. https uses port 443 with the default SSL socket factory set to
      // strict host name verification.
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

      final X509HostnameVerifier verifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
      final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
      sslSocketFactory.setHostnameVerifier(verifier);
      schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

      // A thread-safe connection manager lets the pool's worker threads share this single client.
      final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
      httpClient = new DefaultHttpClient(cm, params);
      clientReady = true;
    }
  }

  /**
   * ステートコードを取得する
   * 
   * @param response
   * @return ステートコード
   */
  Integer getStatusCode(HttpResponse response) {
    return response.getStatusLine().getStatusCode();
  }

  /**
   * BatchParamsに値を追加する
   * 
   * @param key
   * @param value
   * @return true : 設定完了 , false : 設定失敗
   */
  boolean putBatchParam(String key, String value) {
    boolean ret = false;

    // The key and value must both be non-empty, and the key must pass DeviceInfo.isValidKey, so it
    // cannot exceed 8 characters or start with an underscore apart from the three allowed names.
    // Putting an existing key overwrites its value.
    if (LogUtil.isNotEmpty(key) && LogUtil.isNotEmpty(value) && DeviceInfo.isValidKey(key)) {
      if (batchParams == null) {
        this.initBatchParams();
      }
      try {
        synchronized (batchLock) {
          batchParams.put(key, value);
          ret = true;
        }
      } catch (Exception e) {
        LogUtil.error("batch params 作成失敗（ログの送信処理は継続されます）");
        LogUtil.error(LogUtil.stackTraceOf(e));
      }
    }

    return ret;
  }

  /**
   * BatchParamsから値を削除する
   * 
   * @param key
   * @return true : 削除完了 , false : 削除失敗
   */
  boolean removeBatchParam(String key) {
    boolean ret = false;

    // Nothing can be removed before batchParams exists. The result is true only when the key was
    // present.
    if (batchParams != null) {
      if (LogUtil.isNotEmpty(key) && DeviceInfo.isValidKey(key)) {
        synchronized (batchLock) {
          if (batchParams.remove(key) != null) {
            ret = true;
          }
        }
      }
    }

    return ret;
  }

  /**
   * YQLに対してログを送信します.
   * 
   * 送信後、レスポンスからステータスとステータスメッセージを取得しレスポンスコールバック処理を実行します.
   * 
   * @param logArray ログの配列
   * @return true : 送信処理を行った,false : 処理に失敗した場合
   */
  protected boolean sendLogs(JSONArray logArray) {
    try {
      String sendTimeForDebug = Long.toString(System.currentTimeMillis());
      LogUtil.debug("ログ送信処理実行開始 " + sendTimeForDebug);
      // The HTTP client is built lazily on the first send.
      if (!clientReady) {
        this.initHttpClient();
      }

      String YQL_URL = this.buildUrl();
      LogUtil.debug("送信先URL: " + YQL_URL);

      HttpPost httpPostReq = new HttpPost(YQL_URL);

      httpPostReq.setHeader("Content-Type", "application/x-www-form-urlencoded");
      final String userAgentString = LogUtil.getUserAgent();
      if (userAgentString != null) {
        httpPostReq.setHeader("User-Agent", userAgentString);
      }
      // A new provider is created and loaded on every send, and addAdvertisingParams reads it
      // right after.
      this.adIdProvider = new AdIdProvider();
      this.adIdProvider.load();

      this.addAdvertisingParams();
      // This call must follow addAdvertisingParams so that the advertising keys are already in bp.
      String postQuery = this.buildQuery(logArray);
      LogUtil.debug("送信ログ数: " + Integer.toString(logArray.length()));
      LogUtil.debug("送信ログクエリ: " + postQuery);

      // Cookies from LogUtil become key=value pairs joined with ';' into one Cookie header, which
      // is set only when at least one cookie exists.
      List<String> cookieParams = new ArrayList<String>();
      Map<String, String> cookie = LogUtil.getCookies();
      for (Map.Entry<String, String> entry : cookie.entrySet()) {
        cookieParams.add(entry.getKey() + "=" + entry.getValue());
      }
      if (cookieParams.size() > 0) {
        httpPostReq.setHeader("Cookie", LogUtil.join(cookieParams, ';'));
      }

      // The headers are collected only for the debug log.
      String requestParams = "";
      Header[] headers = httpPostReq.getAllHeaders();
      for (Header header : headers) {
        requestParams += header.toString() + "\n";
      }
      LogUtil.debug("送信ヘッダ: " + requestParams);

      JSONObject jResponse = new JSONObject();
      String responseText = "";

      Integer responseCode;
      boolean rcode = false;

      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
      // The query is sent as the single form field q, URL-encoded by UrlEncodedFormEntity.
      nameValuePairs.add(new BasicNameValuePair("q", postQuery));

      httpPostReq.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      HttpResponse response = httpClient.execute(httpPostReq);
      responseCode = this.getStatusCode(response);
      // The body is read as UTF-8 text before the status is checked, so it can be both logged and
      // passed to the callback.
      responseText = EntityUtils.toString(response.getEntity(), "UTF-8");

      // The result decides whether the logs are deleted. A 5xx code, or any code below 400 other
      // than 200, returns false and keeps them; 200 and 4xx return true. For example, 503 gives
      // false, 404 gives true and 204 gives false.
      if (responseCode >= 500) {
        LogUtil.error("サーバーでエラーが発生しました");
      } else if (responseCode >= 400) {
        LogUtil.error("リクエストが不正です");
        rcode = true;
      } else if (responseCode == 200) {
        rcode = true;
      } else {
        LogUtil.error("リクエストに失敗しました");
      }

      LogUtil.debug("HTTPレスポンスステータス : " + Integer.toString(responseCode));
      LogUtil.debug("HTTPレスポンス内容 : " + responseText);

      // The callback receives the status as a string together with the raw body, for example
      // {"status":"200","response":"..."}.
      jResponse.put("status", Integer.toString(responseCode));
      jResponse.put("response", responseText);

      LogUtil.debug("ログを送信したのでコールバックを行います");

      settings.onSendResponse(jResponse);

      LogUtil.debug("ログ送信処理実行終了 " + sendTimeForDebug);

      return rcode;

    } catch (UnknownHostException e) {
      LogUtil.error("YQLへのデータ送信に失敗しました。存在しないサーバーを指定しています。");
      LogUtil.error(LogUtil.stackTraceOf(e));
    } catch (UnsupportedEncodingException e) {
      LogUtil.error("YQLへのデータ送信に失敗しました。サポートしていないエンコーディングが指定されました。");
      LogUtil.error(LogUtil.stackTraceOf(e));
    } catch (ClientProtocolException e) {
      LogUtil.error("YQLへのデータ送信に失敗しました。通信でエラーが発生しました。");
      LogUtil.error(LogUtil.stackTraceOf(e));
    } catch (SSLException e) {
      LogUtil.error("YQLへのデータ送信に失敗しました。SSL証明書が不正です。");
      LogUtil.error(LogUtil.stackTraceOf(e));
    } catch (IOException e) {
      LogUtil.error("YQLへのデータ送信に失敗しました");
      LogUtil.error(LogUtil.stackTraceOf(e));
    } catch (JSONException e) {
      LogUtil.error("YQLへのデータ送信に失敗しました");
      LogUtil.error(LogUtil.stackTraceOf(e));
    } catch (Exception e) {
      LogUtil.error("YQLへのデータ送信に失敗しました");
      LogUtil.error(LogUtil.stackTraceOf(e));
    }
    return false;
  }

  /**
   * 送信ロジクをキューに追加する
   * 
   * @param logArray 送信ログの配列
   * @param deletePrivateUse 削除キー配列
   * @return 常にtrue
   */
  boolean enqueueSend(JSONArray logArray, ArrayList deletePrivateUse) {
    // If the executor is missing or rejects the task, no task will run to clear the sending flag,
    // so it is cleared here. The method still returns true in that case.
    try {
      executor.execute(new SendTask(this, logArray, deletePrivateUse));
    } catch (Throwable e) {
      LogUtil.error("ログ送信出来ませんでした");
      LogSender.setSending(false);
    }
    return true;
  }

  synchronized void initBatchParams() {
    // Replaces batchParams with a new object, which drops any keys earlier added by putBatchParam
    // and any advertising keys.
    synchronized (batchLock) {
      batchParams = new JSONObject();
      try {
        // The fields are put in order; if one throws, the rest are skipped, the earlier ones stay,
        // and sending continues.
        batchParams.put("_tzoff", LogUtil.getTimezoneOffset());
        batchParams.put("_pl", "5");
        batchParams.put("_v", sdkVersion);
        batchParams.put("apptype", "app");
        batchParams.put("_os", "android");
        batchParams.put("_osv", android.os.Build.VERSION.RELEASE);
        batchParams.put("_an", settings.getAppName());
        batchParams.put("_av", settings.getAppVersion());
        batchParams.put("aid", settings.context.getPackageName());
        batchParams.put("appv", DeviceInfo.getAppVersion());
        batchParams.put("_dm", android.os.Build.MANUFACTURER);
        batchParams.put("_dl", android.os.Build.MODEL);
        batchParams.put("_dv", android.os.Build.DEVICE);
        // The DeviceInfo getters supply an empty string when data is missing, so these keys are
        // still written.
        batchParams.put("_sr", DeviceInfo.getDisplaySize());
        batchParams.put("_mnc", DeviceInfo.getSimMnc());
        batchParams.put("_mcc", DeviceInfo.getSimMcc());
        batchParams.put("_nt", DeviceInfo.getPhoneType());
        batchParams.put("_lo", java.util.Locale.getDefault().getLanguage());
        batchParams.put("_dc", java.util.Locale.getDefault().getCountry());
        batchParams.put("_gpv", DeviceInfo.getGooglePlayVersion());
        batchParams.put("dpr", DeviceInfo.getDensity());
      } catch (Exception e) {
        LogUtil.error("batch params 作成失敗（ログの送信処理は継続されます）");
        LogUtil.error(LogUtil.stackTraceOf(e));
      }
    }
  }

  /**
   * ホストを設定する
   * 
   * @param hostName
   */
  void setHost(String hostName) {
    // The names production, staging and development map to fixed hosts. Any other non-empty value
    // is used as the host itself, and null or empty resets the host to the production one.
    if (LogUtil.isNotEmpty(hostName)) {
      if (hostName.equals("production")) {
        LogSender.host = "logql.example";
      } else if (hostName.equals("staging")) {
        LogSender.host = "beta-logql.example";
      } else if (hostName.equals("development")) {
        LogSender.host = "test-logql01.example";
      } else {
        LogSender.host = hostName;
      }
    } else {
      LogSender.host = "logql.example";
    }
  }

  /**
   * ログを送信し、送信に成功した場合は送信したデータを削除する
   * 
   * @param logArray ログの配列
   * @param deletePrivateUse 削除キー配列
   */
  void sendAndDiscard(JSONArray logArray, ArrayList deletePrivateUse) {

    try {
      LogUtil.debug("ログ送信処理をキューに追加します");
      if (this.sendLogs(logArray)) {
        LogUtil.debug("ログ送信に成功したのでデータを削除します");
        // Stored records are deleted by the given keys only after sendLogs reports success, and
        // only when a log store and a key list exist.
        if (settings.getLogStore() != null && deletePrivateUse != null) {
          settings.getLogStore().delete(deletePrivateUse);
        }
      } else {
        LogUtil.debug("ログ送信に失敗したのでデータは削除しません");
      }
    } catch (Exception e) {
      LogUtil.error("ログ送信出来ませんでした");
    }

    // This runs after success, after failure or after a caught exception, so the sending flag is
    // released at the end of each send.
    LogSender.setSending(false);
  }
}
