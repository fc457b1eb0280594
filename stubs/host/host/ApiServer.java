// Stand-in for the recording SDK's API server on 127.0.0.1:18081 (the app's R.string.api_host):
// user registration (which sets the user's session cookie), movie info (assigns ids), upload status, view
// count, cool, report, comments with paging by time stamp, the SNS login (its Allow is recorded before the
// redirect to login_callback), the user icon (uploaded, and served at the comments' icon_file, a plain grey
// circle for a user who uploaded none), the web pages the screens load (a page knows the user by the
// SDK's headers or by the session cookie) and the device list
// (GET <config URL>devices_list/white_black_list_android_<sdk version>.json), which its operator sets.
// Each request's printed line ends with the app key (the Key header) it carries.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import static host.StandInHttp.answer;
import static host.StandInHttp.quote;

public class ApiServer {
	public static final int PORT = 18081;
	public static final String HOST = "http://127.0.0.1:" + PORT + "/";
	private static ApiServer instance;

	public static class User {
		public String uuid, token, session, icon;
		public boolean twitter, facebook;
	}

	public static class Movie {
		public int id;
		public String referenceId;
		public final Map<String, String> info = new LinkedHashMap<String, String>();
		public final Map<String, String> status = new LinkedHashMap<String, String>();
		public final Map<String, String> tpy = new LinkedHashMap<String, String>();
		public long views, cools;
		public final Set<String> coolers = new HashSet<String>();
		public final List<Integer> spamIds = new ArrayList<Integer>();
	}

	public static class Comment {
		public long id, time;
		public int movieId;
		public String uuid, text;
		public boolean reported;
	}

	/**
	 * every request received, in order; request.params has a "signed-by" entry when Uuid/Token/Random verify
	 * or the request carries a user's session cookie
	 */
	public final List<StandInHttp.Request> requests = Collections.synchronizedList(new ArrayList<StandInHttp.Request>());
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<Integer, Movie> movies = new LinkedHashMap<Integer, Movie>();
	public final List<Comment> comments = new ArrayList<Comment>();
	/** Base64 text of each uploaded user icon */
	public final List<String> icons = new ArrayList<String>();
	public int commentPage = 20;
	public String deviceList = "{\"specific list\":[],\"black list\":[],\"white list\":[]}";
	private int nextMovie = 1, nextSpam = 1, nextComment = 1;
	private long lastTime;

	public static synchronized ApiServer start() throws IOException {
		if (!StandInHttp.holds(PORT, instance)) {
			final ApiServer server = new ApiServer();
			StandInHttp.serve(PORT, server, "/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					try {
						server.handle(ex);
					} catch (RuntimeException e) {
						e.printStackTrace();
						answer(ex, 500, "text/plain", String.valueOf(e));
					}
				}
			});
			instance = server;
		}
		return instance;
	}

	public synchronized void reset() {
		requests.clear();
		users.clear();
		movies.clear();
		comments.clear();
		icons.clear();
		commentPage = 20;
	}

	/** the requests to one path (without the leading "/") */
	public List<StandInHttp.Request> requests(String path) {
		List<StandInHttp.Request> ret = new ArrayList<StandInHttp.Request>();
		synchronized (requests) {
			for (StandInHttp.Request r : requests) {
				if (r.path.equals("/" + path)) ret.add(r);
			}
		}
		return ret;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		StandInHttp.Request r = StandInHttp.read(ex);
		User user = signer(r);
		if (user == null) user = session(r);
		if (user != null) r.params.put("signed-by", user.uuid);
		requests.add(r);
		StandInHttp.print("api", r.header("Key") == null ? r : r + " Key=" + r.header("Key"));
		String path = r.path.substring(1);
		String p = r.params.containsKey("movie_id") ? r.params.get("movie_id") : "0";
		Movie movie = movies.get(p.matches("\\d+") ? Integer.parseInt(p) : 0);
		String who = user != null ? user.uuid : r.header("Uuid");

		if (path.equals("mobile_api/create_recxuser_2")) {
			User u = users.get(String.valueOf(r.header("Uuid")));
			if (u == null) {
				u = new User();
				u.uuid = "u" + (users.size() + 1);
				u.token = UUID.randomUUID().toString();
				u.session = UUID.randomUUID().toString();
				users.put(u.uuid, u);
			}
			ex.getResponseHeaders().add("Set-Cookie", "session=" + u.session + "; Path=/");
			ok(ex, "{\"terminal_id\":" + quote(u.uuid) + ",\"user_token\":" + quote(u.token)
					+ ",\"twitter_login_status\":" + u.twitter + ",\"facebook_login_status\":" + u.facebook
					+ ",\"openrec_connect_status\":false}");
		} else if (path.equals("mobile_api/add_movie_info_v4")) {
			Movie m = new Movie();
			m.id = nextMovie++;
			m.referenceId = String.format("%08x", m.id);
			m.info.putAll(r.params);
			movies.put(m.id, m);
			ok(ex, "{\"movie_id\":\"" + m.id + "\",\"game_title\":" + quote(r.params.get("title"))
					+ ",\"reference_id\":" + quote(m.referenceId) + ",\"introduce\":" + quote(r.params.get("introduction")) + "}");
		} else if (movie == null && path.startsWith("mobile_api/") && !path.startsWith("mobile_api/comment/")
				&& !path.startsWith("mobile_api/share/")) {
			error(ex, 1, "no such movie");
		} else if (path.equals("mobile_api/notify_upload_status")) {
			movie.status.putAll(r.params);
			ok(ex, "{}");
		} else if (path.equals("mobile_api/notify_upload_status_tpy")) {
			movie.tpy.putAll(r.params);
			ok(ex, "{}");
		} else if (path.equals("mobile_api/view_count_add")) {
			movie.views++;
			ok(ex, "{}");
		} else if (path.equals("mobile_api/cool")) {
			if (!movie.coolers.add(who)) {
				error(ex, -2, "already cooled");
				return;
			}
			movie.cools++;
			ok(ex, "{\"cool_num\":1}");
		} else if (path.equals("mobile_api/cancel_cool")) {
			if (!movie.coolers.remove(who)) {
				error(ex, 1, "not cooled");
				return;
			}
			movie.cools--;
			ok(ex, "{\"cool_num\":-1}");
		} else if (path.equals("mobile_api/video/report")) {
			movie.spamIds.add(nextSpam);
			StandInHttp.print("api", "the report's answer: spam_id " + nextSpam);
			ok(ex, "{\"spam_id\":" + nextSpam++ + "}");
		} else if (path.startsWith("mobile_api/comment/")) {
			comment(ex, path.substring(19), r, who);
		} else if (path.equals("mobile_api/share/login_2")) {
			String type = r.params.get("share_type");
			if (!"FB".equals(type) && !"TW".equals(type)) {
				error(ex, 1, "unknown share_type");
				return;
			}
			ex.getResponseHeaders().set("Location", HOST + "mobile_api/share/auth?share_type=" + type + "&uuid=" + who);
			answer(ex, 302, null, "");
		} else if (path.equals("mobile_api/share/auth")) {
			String choice = HOST + "mobile_api/share/answer?share_type=" + r.params.get("share_type") + "&uuid=" + r.params.get("uuid");
			page(ex, "Login", "<a id=\"allow\" href=\"" + choice + "&result=true\">Allow</a> <a id=\"deny\" href=\"" + choice + "&result=false\">Deny</a>");
		} else if (path.equals("mobile_api/share/answer")) {
			User u = users.get(r.params.get("uuid"));
			if (u != null && "true".equals(r.params.get("result"))) {
				if ("FB".equals(r.params.get("share_type"))) u.facebook = true; else u.twitter = true;
			}
			ex.getResponseHeaders().set("Location", HOST + "mobile_api/share/login_callback?share_type=" + r.params.get("share_type")
					+ "&uuid=" + r.params.get("uuid") + "&result=" + r.params.get("result"));
			answer(ex, 302, null, "");
		} else if (path.equals("mobile_api/share/login_callback")) {
			page(ex, "Login", r.params.get("result"));
		} else if (path.equals("community/mypage/update_user_icon")) {
			String icon = r.params.get("icon_image");
			try {
				Base64.getMimeDecoder().decode(icon);
			} catch (RuntimeException e) {
				error(ex, 1, "bad icon");
				return;
			}
			icons.add(icon);
			if (user != null) user.icon = icon;
			ok(ex, "{}");
		} else if (path.matches("icon/.*\\.png")) {
			User u = users.get(path.substring(5, path.length() - 4));
			if (u != null && u.icon != null) {
				answer(ex, 200, "image/jpeg", Base64.getMimeDecoder().decode(u.icon));
				return;
			}
			BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics g = icon.getGraphics();
			g.setColor(Color.GRAY);
			g.fillOval(0, 0, 64, 64);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(icon, "png", png);
			answer(ex, 200, "image/png", png.toByteArray());
		} else if (path.matches(".*devices_list/white_black_list_android_.*\\.json")) {
			answer(ex, 200, "application/json", deviceList);
		} else if (path.equals("community/ver2_7/mypage")) {
			page(ex, "My page", "<p>" + who + "</p><a href=\"schema://user-setting\">Change icon</a>" + movieLinks(null));
		} else if (path.equals("community/ver2_7/playmovie")) {
			page(ex, "Movies", "<p>" + who + "</p>" + movieLinks(null));
		} else if (path.equals("community/customized_movies")) {
			page(ex, "Movies", "<p id=\"conditions\">" + r.params.get("conditions") + "</p>" + movieLinks(r.params.get("conditions")));
		} else if (path.startsWith("movie/")) {
			Movie m = movies.get(Integer.parseInt(path.substring(6).split("_")[0]));
			page(ex, m.info.get("title"), "<p>views " + m.views + " cools " + m.cools + "</p>");
		} else if (path.equals("help/contents")) {
			page(ex, "Help", "<p>Recording and posting videos.</p>");
		} else if (path.equals("policy_view")) {
			page(ex, "Terms", "<p>Terms of use.</p>");
		} else {
			answer(ex, 404, "text/plain", "not found");
		}
	}

	private void comment(HttpExchange ex, String op, StandInHttp.Request r, String who) throws IOException {
		if (op.equals("list")) {
			boolean asc = "ASC".equals(r.params.get("sort"));
			String from = r.params.get("last_time_stamp");
			List<Comment> page = new ArrayList<Comment>();
			for (Comment c : comments) {
				boolean after = from == null || (asc ? c.time > Long.parseLong(from) : c.time < Long.parseLong(from));
				if (String.valueOf(c.movieId).equals(r.params.get("movie_id")) && after) page.add(c);
			}
			if (!asc) Collections.reverse(page);
			page = page.subList(0, Math.min(commentPage, page.size()));
			StringBuilder sb = new StringBuilder();
			for (Comment c : page) sb.append(sb.length() == 0 ? "" : ",").append(json(c, who));
			String last = page.isEmpty() ? from : String.valueOf(page.get(page.size() - 1).time);
			ok(ex, "{\"comments\":[" + sb + "],\"last_time_stamp\":" + quote(last == null ? "0" : last) + "}");
			return;
		}
		if (op.equals("add")) {
			String text = r.params.get("comment");
			if (text == null || text.trim().isEmpty()) {
				error(ex, 1, "comment is empty");
				return;
			}
			Comment c = new Comment();
			c.id = nextComment++;
			c.time = lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
			c.movieId = Integer.parseInt(r.params.get("movie_id"));
			c.uuid = who;
			c.text = text;
			comments.add(c);
			ok(ex, json(c, who));
			return;
		}
		for (Comment c : comments) {
			if (String.valueOf(c.id).equals(r.params.get("comment_id"))) {
				if (op.equals("report")) {
					c.reported = true;
				} else if (op.equals("del") && c.uuid.equals(who)) {
					comments.remove(c);
				} else {
					break;
				}
				ok(ex, "{}");
				return;
			}
		}
		error(ex, 1, "cannot " + op + " this comment");
	}

	private String json(Comment c, String who) {
		int mine = c.uuid.equals(who) ? 1 : 0;
		return "{\"comment_id\":" + c.id + ",\"can_del_flg\":" + mine + ",\"is_mine\":" + mine
				+ ",\"icon_file\":\"" + HOST + "icon/" + c.uuid + ".png\",\"nick_name\":" + quote(c.uuid)
				+ ",\"comment\":" + quote(c.text) + ",\"app_name\":\"game\",\"time_ago\":\"now\""
				+ ",\"profile_url\":\"" + HOST + "profile/" + c.uuid + "\"}";
	}

	private String movieLinks(String filter) throws IOException {
		StringBuilder sb = new StringBuilder("<ul>");
		List<String> listed = new ArrayList<String>();
		for (Movie m : movies.values()) {
			String title = String.valueOf(m.info.get("title"));
			if (filter != null && !filter.contains(title)) continue;
			listed.add(title);
			sb.append("<li><a href=\"schema://one_stream?url=")
					.append(URLEncoder.encode(HOST + "movie/" + m.id + "_" + m.referenceId, "UTF-8"))
					.append("\">").append(title).append("</a></li>");
		}
		StandInHttp.print("api", "the page lists " + listed);
		return sb.append("</ul>").toString();
	}

	/** the user whose session cookie the request carries, or null */
	private User session(StandInHttp.Request r) {
		for (String cookie : String.valueOf(r.header("Cookie")).split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			for (User u : users.values()) {
				if (pair[0].equals("session") && pair.length == 2 && pair[1].equals(u.session)) return u;
			}
		}
		return null;
	}

	/** the user whose Token is sha1(Random + user_token), or null */
	private User signer(StandInHttp.Request r) {
		User u = users.get(String.valueOf(r.header("Uuid")));
		if (u == null || r.header("Random") == null || r.header("Key") == null) return null;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest((r.header("Random") + u.token).getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString().equals(r.header("Token")) ? u : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void ok(HttpExchange ex, String data) throws IOException {
		answer(ex, 200, "application/json", "{\"status\":0,\"data\":" + data + "}");
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		answer(ex, 200, "application/json", "{\"status\":" + status + ",\"error_message\":" + quote(message)
				+ ",\"error_url\":\"" + HOST + "help/contents\"}");
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		answer(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>");
	}
}
