// Stand-in for Niconico's OAuth and upload service on 127.0.0.1:18084 (the app's R.string.nico_api_host
// and R.string.nico_upload_host): GET /oauth2/authorize redirects to the callback with a code, POST
// /oauth2/token trades it for tokens, POST /auth answers the account (premium flag) as XML, POST
// /v2/videos takes the multipart upload and answers 202.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static host.StandInHttp.answer;

public class NiconicoServer {
	public static final int PORT = 18084;
	private static NiconicoServer instance;

	/** whether the account that signs in has a premium (paid) membership */
	public volatile boolean premium = true;
	/** accepted uploads (params hold the text fields, files the thumbnail and the video) */
	public final List<StandInHttp.Request> uploads = Collections.synchronizedList(new ArrayList<StandInHttp.Request>());
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> tokens = new HashSet<String>();

	public static synchronized NiconicoServer start() throws IOException {
		if (!StandInHttp.holds(PORT, instance)) {
			final NiconicoServer server = new NiconicoServer();
			StandInHttp.serve(PORT, server, "/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					server.handle(ex);
				}
			});
			instance = server;
		}
		return instance;
	}

	public synchronized void reset() {
		premium = true;
		uploads.clear();
		codes.clear();
		tokens.clear();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		StandInHttp.Request r = StandInHttp.read(ex);
		String auth = String.valueOf(r.header("Authorization"));
		boolean signedIn = auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
		if (r.path.equals("/oauth2/authorize") && "code".equals(r.params.get("response_type"))
				&& r.params.get("client_id") != null && r.params.get("redirect_uri") != null) {
			String code = UUID.randomUUID().toString().replace("-", "");
			codes.add(code);
			String back = r.params.get("redirect_uri");
			ex.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + "code=" + code);
			answer(ex, 302, null, "");
		} else if (r.path.equals("/oauth2/token")) {
			if (!"authorization_code".equals(r.params.get("grant_type")) || !codes.remove(r.params.get("code"))) {
				answer(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			answer(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"refresh_token\":\""
					+ UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		} else if (r.path.equals("/rule")) {
			answer(ex, 200, "text/html", "<html><body><h1>Upload rules</h1></body></html>");
		} else if (!signedIn) {
			answer(ex, 401, "text/plain", "invalid token");
		} else if (r.path.equals("/auth")) {
			answer(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><key>"
					+ UUID.randomUUID() + "</key><user><id>1</id><nickname>player</nickname><premium>"
					+ (premium ? 1 : 0) + "</premium><banned>0</banned><simple>0</simple></user><status>ok</status></response>");
		} else if (r.path.equals("/v2/videos") && premium && r.files.containsKey("video.file")) {
			uploads.add(r);
			answer(ex, 202, "application/json", "{\"id\":\"sm" + uploads.size() + "\"}");
		} else if (r.path.equals("/v2/videos")) {
			answer(ex, 403, "text/plain", "premium membership required");
		} else {
			answer(ex, 404, "text/plain", "not found");
		}
	}
}
