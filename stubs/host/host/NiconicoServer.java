// Stand-in for Niconico's OAuth and upload service on 127.0.0.1:18084 (the app's R.string.nico_api_host
// and R.string.nico_upload_host): GET /oauth2/authorize redirects to the callback with a code once an
// account has signed in, and before that to the sign-in page GET /signin, whose links sign in as a premium
// or a general member (/signin?premium=1|0&<the authorize query>) and go on to the callback with a code;
// POST /oauth2/token trades the code for tokens, POST /auth answers the token's account (premium flag) as
// XML, POST /v2/videos takes a premium account's multipart upload and answers 202.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static host.StandInHttp.answer;

public class NiconicoServer {
	public static final int PORT = 18084;
	private static NiconicoServer instance;

	/**
	 * the account signed in at the service: with a premium (paid) membership (true) or a general one
	 * (false); null until one signs in on the sign-in page
	 */
	public volatile Boolean premium;
	/** accepted uploads (params hold the text fields, files the thumbnail and the video) */
	public final List<StandInHttp.Request> uploads = Collections.synchronizedList(new ArrayList<StandInHttp.Request>());
	/** codes and tokens, each with its account's premium flag */
	private final Map<String, Boolean> codes = new HashMap<String, Boolean>();
	private final Map<String, Boolean> tokens = new HashMap<String, Boolean>();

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

	/** Forgets codes, tokens and uploads; a premium account is signed in. */
	public synchronized void reset() {
		premium = true;
		uploads.clear();
		codes.clear();
		tokens.clear();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		StandInHttp.Request r = StandInHttp.read(ex);
		StandInHttp.print("niconico", r);
		String auth = String.valueOf(r.header("Authorization"));
		Boolean account = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
		boolean asked = "code".equals(r.params.get("response_type")) && r.params.get("client_id") != null
				&& r.params.get("redirect_uri") != null;
		if (r.path.equals("/signin") && asked && r.params.containsKey("premium")) {
			premium = "1".equals(r.params.get("premium"));
			callback(ex, r.params.get("redirect_uri"));
		} else if (r.path.equals("/signin") && asked) {
			String signIn = "http://127.0.0.1:" + PORT + "/signin?premium=";
			String query = "&" + ex.getRequestURI().getRawQuery();
			answer(ex, 200, "text/html", "<html><body><h1>Sign in</h1><a id=\"premium\" href=\"" + signIn + "1" + query
					+ "\">Premium member</a> <a id=\"general\" href=\"" + signIn + "0" + query + "\">General member</a></body></html>");
		} else if (r.path.equals("/oauth2/authorize") && asked && premium == null) {
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + PORT + "/signin?" + ex.getRequestURI().getRawQuery());
			answer(ex, 302, null, "");
		} else if (r.path.equals("/oauth2/authorize") && asked) {
			callback(ex, r.params.get("redirect_uri"));
		} else if (r.path.equals("/oauth2/token")) {
			Boolean codePremium = codes.remove(String.valueOf(r.params.get("code")));
			if (!"authorization_code".equals(r.params.get("grant_type")) || codePremium == null) {
				answer(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			// The token stays valid for the server's life, though the answer says it expires in
			// 3600 seconds.
			tokens.put(token, codePremium);
			answer(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"refresh_token\":\""
					+ UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		} else if (r.path.equals("/rule")) {
			answer(ex, 200, "text/html", "<html><body><h1>Upload rules</h1></body></html>");
		} else if (account == null) {
			answer(ex, 401, "text/plain", "invalid token");
		} else if (r.path.equals("/auth")) {
			answer(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><key>"
					+ UUID.randomUUID() + "</key><user><id>1</id><nickname>player</nickname><premium>"
					+ (account ? 1 : 0) + "</premium><banned>0</banned><simple>0</simple></user><status>ok</status></response>");
		} else if (r.path.equals("/v2/videos") && account && r.files.containsKey("video.file")) {
			uploads.add(r);
			answer(ex, 202, "application/json", "{\"id\":\"sm" + uploads.size() + "\"}");
		} else if (r.path.equals("/v2/videos")) {
			answer(ex, 403, "text/plain", "premium membership required");
		} else {
			answer(ex, 404, "text/plain", "not found");
		}
	}

	/** sends the browser on to the callback with a new code for the signed-in account */
	private void callback(HttpExchange ex, String back) throws IOException {
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, premium);
		ex.getResponseHeaders().set("Location", back + (back.contains("?") ? "&" : "?") + "code=" + code);
		answer(ex, 302, null, "");
	}
}
