// Stand-in for the analytics service on 127.0.0.1:18080 (the app's R.string.analytics_host):
// the log endpoint POST /v1/public/yql (form field q = SELECT * FROM s WHERE a = '<Base64(gzip(JSON))>')
// and the page-view request GET /pv?s=<space id> that answers with a B-cookie.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsServer {
	public static final int PORT = 18080;
	private static AnalyticsServer instance;

	/** decoded log posts: {"r":[records],"bp":{batch params}} */
	public final List<JSONObject> posts = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Cookie header of each log post ("" if none) */
	public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
	/** query of each page-view request */
	public final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
	/** status the log endpoint answers with */
	public volatile int status = 200;

	public static synchronized AnalyticsServer start() throws IOException {
		if (!StandInHttp.holds(PORT, instance)) {
			StandInHttp.free(PORT);
			final AnalyticsServer server = new AnalyticsServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			http.createContext("/v1/public/yql", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					server.receiveLogs(ex);
				}
			});
			http.createContext("/pv", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					server.pageViews.add(String.valueOf(ex.getRequestURI().getRawQuery()));
					StandInHttp.print("analytics", "GET /pv " + ex.getRequestURI().getRawQuery());
					ex.getResponseHeaders().add("Set-Cookie", "B=b" + server.pageViews.size() + System.nanoTime() + "; path=/");
					answer(ex, 200, "");
				}
			});
			http.start();
			instance = server;
			StandInHttp.hold(PORT, server, http);
		}
		return instance;
	}

	public synchronized void reset() {
		posts.clear();
		cookies.clear();
		pageViews.clear();
		status = 200;
	}

	/** the records of all posts so far, in order */
	public List<JSONObject> records() {
		List<JSONObject> ret = new ArrayList<JSONObject>();
		synchronized (posts) {
			for (JSONObject post : posts) {
				JSONArray r = post.optJSONArray("r");
				for (int i = 0; r != null && i < r.length(); i++) ret.add(r.optJSONObject(i));
			}
		}
		return ret;
	}

	private void receiveLogs(HttpExchange ex) throws IOException {
		try {
			String q = null;
			for (String pair : new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1").split("&")) {
				if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), "UTF-8");
			}
			byte[] gz = Base64.getDecoder().decode(q.substring(q.indexOf('\'') + 1, q.lastIndexOf('\'')));
			JSONObject post = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), "UTF-8"));
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			StandInHttp.print("analytics", "POST /v1/public/yql bp=" + post.opt("bp") + " r=" + post.opt("r"));
			synchronized (this) {
				cookies.add(cookie == null ? "" : cookie);
				posts.add(post);
			}
			answer(ex, status, "{\"query\":{\"count\":" + post.getJSONArray("r").length() + "}}");
		} catch (Exception e) {
			e.printStackTrace();
			answer(ex, 400, String.valueOf(e));
		}
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
