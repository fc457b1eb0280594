// Stand-in for Amazon S3 on 127.0.0.1:18082 (the app's R.string.s3_endpoint), path-style:
// PUT /<bucket>/<key> answers the body's MD5 as ETag; multipart uploads (POST ?uploads, PUT
// ?partNumber&uploadId, POST ?uploadId) join the parts in order, and GET ?uploadId lists the parts
// so far; a request signed with no access key
// is refused (403), but for GET of a stored object, which a player streams unsigned. A plain socket server: the S3
// client reads the header "ETag" case-sensitively, which the JDK's HttpServer would send as "Etag".
package host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class S3Server {
	public static final int PORT = 18082;
	private static S3Server instance;

	/** stored objects by "<bucket>/<key>" */
	public final Map<String, byte[]> objects = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	/** the number of parts of each object that came as a multipart upload */
	public final Map<String, Integer> multipart = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	private final Map<String, TreeMap<Integer, byte[]>> uploads = new LinkedHashMap<String, TreeMap<Integer, byte[]>>();
	private int nextUpload = 1;

	public static synchronized S3Server start() throws IOException {
		if (!StandInHttp.holds(PORT, instance)) {
			StandInHttp.free(PORT);
			final S3Server server = new S3Server();
			final ServerSocket socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							final Socket s = socket.accept();
							new Thread(new Runnable() {
								public void run() {
									server.serve(s);
								}
							}).start();
						} catch (IOException e) {
							return;
						}
					}
				}
			}, "S3Server");
			accept.setDaemon(true);
			accept.start();
			instance = server;
			StandInHttp.hold(PORT, server, socket);
		}
		return instance;
	}

	public synchronized void reset() {
		objects.clear();
		multipart.clear();
		uploads.clear();
	}

	/** answers the requests of one keep-alive connection */
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				StandInHttp.Request r = new StandInHttp.Request();
				String[] start = line.split(" ");
				r.method = start[0];
				int q = start[1].indexOf('?');
				r.path = q < 0 ? start[1] : start[1].substring(0, q);
				if (q >= 0) StandInHttp.form(start[1].substring(q + 1), r.params);
				while (!(line = readLine(in)).isEmpty()) {
					r.headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
				}
				if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
					out.flush();
				}
				r.body = new byte[r.header("Content-Length") == null ? 0 : Integer.parseInt(r.header("Content-Length"))];
				in.readFully(r.body);
				if (r.header("x-amz-decoded-content-length") != null) r.body = unchunk(r.body);
				StandInHttp.print("s3", r + " <" + r.body.length + " bytes>");
				// a stored movie is public: a player fetches it unsigned
				byte[] object = r.method.equals("GET") && r.params.isEmpty() ? objects.get(r.path.substring(1)) : null;
				String[] answer = object != null ? new String[]{"200 OK", "", ""} : handle(r);
				byte[] body = object != null ? object : answer[2].getBytes("UTF-8");
				out.write(("HTTP/1.1 " + answer[0] + "\r\n" + answer[1] + "Content-Type: " + (object != null ? "video/mp4" : "application/xml")
						+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
			}
			s.close();
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) return null;
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	/** {status, extra header lines, body} */
	private synchronized String[] handle(StandInHttp.Request r) throws IOException {
		String key = r.path.substring(1);
		String bucket = key.split("/")[0];
		String name = key.substring(key.indexOf('/') + 1);
		// Only the form of the header is checked. S3 also verifies the signature, so a wrongly
		// signed request passes here.
		if (!String.valueOf(r.header("Authorization")).matches("AWS4-HMAC-SHA256 Credential=[^/]+/.*")) {
			// as S3 does: a request signed with no access key is refused
			return new String[]{"403 Forbidden", "", "<Error><Code>InvalidAccessKeyId</Code></Error>"};
		}
		if (r.method.equals("PUT") && r.params.containsKey("uploadId")) {
			uploads.get(r.params.get("uploadId")).put(Integer.parseInt(r.params.get("partNumber")), r.body);
			return new String[]{"200 OK", "ETag: \"" + StandInHttp.md5(r.body) + "\"\r\n", ""};
		} else if (r.method.equals("PUT")) {
			objects.put(key, r.body);
			return new String[]{"200 OK", "ETag: \"" + StandInHttp.md5(r.body) + "\"\r\n", ""};
		} else if (r.method.equals("POST") && r.params.containsKey("uploads")) {
			String id = "up" + nextUpload++;
			uploads.put(id, new TreeMap<Integer, byte[]>());
			return new String[]{"200 OK", "", "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + name
					+ "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>"};
		} else if (r.method.equals("POST") && uploads.containsKey(r.params.get("uploadId"))) {
			// The part list in the request body is ignored here: every uploaded part is joined in
			// part-number order, whereas S3 takes only the listed parts.
			TreeMap<Integer, byte[]> parts = uploads.remove(r.params.get("uploadId"));
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] part : parts.values()) all.write(part);
			objects.put(key, all.toByteArray());
			multipart.put(key, parts.size());
			// S3 builds a multipart ETag from the MD5 of the parts' MD5s, not from the MD5 of the
			// whole content as here.
			return new String[]{"200 OK", "", "<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + name
					+ "</Key><ETag>\"" + StandInHttp.md5(all.toByteArray()) + "-" + parts.size() + "\"</ETag></CompleteMultipartUploadResult>"};
		} else if (r.method.equals("GET") && uploads.containsKey(r.params.get("uploadId"))) {
			StringBuilder list = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + name + "</Key><UploadId>"
					+ r.params.get("uploadId") + "</UploadId><IsTruncated>false</IsTruncated>");
			for (Map.Entry<Integer, byte[]> part : uploads.get(r.params.get("uploadId")).entrySet()) {
				list.append("<Part><PartNumber>" + part.getKey() + "</PartNumber><ETag>\"" + StandInHttp.md5(part.getValue())
						+ "\"</ETag><Size>" + part.getValue().length + "</Size></Part>");
			}
			return new String[]{"200 OK", "", list.append("</ListPartsResult>").toString()};
		}
		return new String[]{"404 Not Found", "", "<Error><Code>NoSuchKey</Code></Error>"};
	}

	/** the payload of an aws-chunked body ("<hex size>;chunk-signature=...\r\n<data>\r\n" ...) */
	private static byte[] unchunk(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < b.length) {
			int eol = pos;
			while (b[eol] != '\r') eol++;
			int size = Integer.parseInt(new String(b, pos, eol - pos).split(";")[0], 16);
			out.write(b, eol + 2, size);
			pos = eol + 2 + size + 2;
			if (size == 0) break;
		}
		return out.toByteArray();
	}
}
