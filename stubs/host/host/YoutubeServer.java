// Stand-in for the YouTube Data API's resumable upload on 127.0.0.1:18083 (the app's
// R.string.youtube_root_url): POST /upload/youtube/v3/videos?uploadType=resumable opens a session,
// PUTs with Content-Range fill it (308 until complete) and the last one answers the video with its id.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static host.StandInHttp.answer;

public class YoutubeServer {
	public static final int PORT = 18083;
	private static YoutubeServer instance;

	public static class Video {
		public String id, metadata, authorization;
		public byte[] data;
	}

	private static class Session {
		String metadata, authorization;
		long length = -1;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	/** uploaded videos by id */
	public final Map<String, Video> videos = Collections.synchronizedMap(new LinkedHashMap<String, Video>());
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private int next = 1;

	public static synchronized YoutubeServer start() throws IOException {
		if (!StandInHttp.holds(PORT, instance)) {
			final YoutubeServer server = new YoutubeServer();
			StandInHttp.serve(PORT, server, "/upload/youtube/v3/videos", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					server.handle(ex);
				}
			});
			instance = server;
		}
		return instance;
	}

	public synchronized void reset() {
		videos.clear();
		sessions.clear();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		StandInHttp.Request r = StandInHttp.read(ex);
		String auth = r.header("Authorization");
		StandInHttp.print("youtube", r + (r.header("Content-Range") != null ? " Content-Range=" + r.header("Content-Range") : "")
				+ " <" + r.body.length + " bytes>" + (auth != null ? " " + auth.substring(0, Math.min(auth.length(), 19)) + "..." : ""));
		if (auth == null || !auth.startsWith("Bearer ")) {
			answer(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
			return;
		}
		if (r.method.equals("POST") && "resumable".equals(r.params.get("uploadType"))) {
			Session s = new Session();
			s.metadata = new String(r.body, "UTF-8");
			s.authorization = auth;
			String id = "s" + next++;
			sessions.put(id, s);
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + PORT
					+ "/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + id);
			answer(ex, 200, null, "");
			return;
		}
		Session s = sessions.get(r.params.get("upload_id"));
		if (s == null || !r.method.equals("PUT")) {
			answer(ex, 404, "application/json", "{\"error\":{\"code\":404}}");
			return;
		}
		// Content-Range: bytes <first>-<last>/<total or *>, or bytes */<total>
		String range = String.valueOf(r.header("Content-Range"));
		String total = range.substring(range.indexOf('/') + 1);
		if (!total.equals("*")) s.length = Long.parseLong(total);
		s.data.write(r.body);
		if (s.length < 0 || s.data.size() < s.length) {
			if (s.data.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (s.data.size() - 1));
			answer(ex, 308, null, "");
			return;
		}
		sessions.values().remove(s);
		Video v = new Video();
		v.id = "yt" + (videos.size() + 1);
		v.metadata = s.metadata;
		v.authorization = s.authorization;
		v.data = s.data.toByteArray();
		videos.put(v.id, v);
		answer(ex, 200, "application/json", "{\"kind\":\"youtube#video\",\"id\":\"" + v.id + "\"}");
	}
}
