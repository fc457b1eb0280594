/*
 * Sends one request described by a RequestData and returns the response body decoded as UTF-8. It
 * opens data.url, sets each header whose value is non-null and, for POST only, writes a
 * form-encoded or raw body. Any status other than 200, and any I/O failure, comes out as
 * OpenrecErrorException carrying the URL. Other methods go out as the connection's default GET
 * with no body.
 */
package jp.co.dalrizo.openrec.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.dalrizo.openrec.network.model.RequestData;
import jp.co.dalrizo.openrec.network.task.OpenrecApiTask;

/**
 * OpenrecApiTask の HTTP 通信。GET は url のまま、POST は dataMap をフォームにするか dataString をそのまま送る。
 */
public class OpenrecHttpClient {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so each can take up to 30
	 * seconds.
	 */
	private static final int TIMEOUT = 30000;

	public static String doRequest(Map<String, String> headers, RequestData data) throws OpenrecErrorException {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(data.url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			for (Map.Entry<String, String> e : headers.entrySet()) {
				if (e.getValue() != null) con.setRequestProperty(e.getKey(), e.getValue());
			}
			if (data.method == OpenrecApiTask.POST) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(body(data).getBytes("UTF-8"));
				out.close();
			}
			int code = con.getResponseCode();
			// Other success codes such as 201 or 204 are thrown as errors too.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new OpenrecErrorException(code, con.getResponseMessage(), data.url);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} catch (IOException e) {
			// Timeouts and connection failures are IOExceptions, so they end up here with the URL
			// attached.
			throw new OpenrecErrorException(e, data.url);
		} finally {
			if (con != null) con.disconnect();
		}
	}

	private static String body(RequestData data) throws IOException {
		// Without a map, dataString is sent as it is, or an empty body when it is null. With a
		// map, {a: "x y", b: null} becomes "a=x+y&b=", because each key and value is URL-encoded
		// and a null value becomes empty.
		if (data.dataMap == null) return data.dataString != null ? data.dataString : "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : data.dataMap.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue() != null ? e.getValue() : "", "UTF-8"));
		}
		return sb.toString();
	}
}
