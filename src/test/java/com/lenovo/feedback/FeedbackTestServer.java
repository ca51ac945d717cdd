/*
 * Serves both paths through handle. It reads the whole body, splits the text parts with
 * parseMultipart and, under the instance lock, calls upload or query to build the JSON answer.
 * Uploads land in the public topics list, which tests also fill and read directly, and query turns
 * that list back into the answer the app parses. A non-zero failWithStatus refuses every request,
 * and reset clears both the list and the status.
 */
package com.lenovo.feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test fixture: a small feedback server on the loopback address speaking the app's protocol.
 * POST /feedback/upload stores a topic (mode NEW) or a reply (mode REPLY) from the multipart
 * parts; POST /feedback/query answers TOPIC (the asking user's topics whose label contains the
 * match value) and REPLY (replies of a topic). One instance per test JVM, since the app reads its
 * server address once.
 */
public final class FeedbackTestServer {

	/**
	 * One stored feedback thread. upload never sets filter, so only topics that a test adds carry
	 * one.
	 */
	public static final class Topic {
		public String id, body, label, loginID;
		public JSONObject user, filter; // filter: the topic's attachment types and addresses
		public long time;
		public final List<String[]> replies = new ArrayList<String[]>(); // {id, text, loginID, name}
	}

	private static FeedbackTestServer sInstance;

	public final List<Topic> topics = new ArrayList<Topic>();
	/**
	 * Any non-zero value is sent as the status with no body, and nothing is stored. It is volatile
	 * because handler threads read what the test thread writes.
	 */
	public volatile int failWithStatus = 0;
	private final HttpServer server;

	public static synchronized FeedbackTestServer get() throws Exception {
		if (sInstance == null) {
			sInstance = new FeedbackTestServer();
		}
		return sInstance;
	}

	private FeedbackTestServer() throws Exception {
		// Port 0 lets the system pick a free port, which baseUrl reads back. Backlog 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feedback/upload", ex -> handle(ex, true));
		server.createContext("/feedback/query", ex -> handle(ex, false));
		server.start();
	}

	/** Base URL to put in the app's lenovo:RPSFeedbackHost setting. */
	public String baseUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
				+ "/feedback";
	}

	public synchronized void reset() {
		topics.clear();
		failWithStatus = 0;
	}

	private void handle(HttpExchange ex, boolean upload) {
		try {
			// The body is read before the failure check, so even a refused request is consumed in
			// full.
			byte[] body = readAll(ex.getRequestBody());
			if (failWithStatus != 0) {
				ex.sendResponseHeaders(failWithStatus, -1);
				return;
			}
			Map<String, String> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			String answer;
			// Shares the lock with reset, so a reset cannot clear topics partway through an upload
			// or query.
			synchronized (this) {
				answer = upload ? upload(ex.getRequestURI().getQuery(), parts) : query(parts);
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private String upload(String query, Map<String, String> parts) throws Exception {
		JSONObject info = new JSONArray(parts.get("UploadParam")).getJSONObject(0);
		JSONObject msgInfo = info.getJSONObject("msgInfo");
		JSONObject user = info.optJSONObject("userInfo");
		// The message part's name counts the dataType entries: "MSG,PIC" gives "Content:1-2:MSG".
		JSONObject msg = new JSONObject(parts.get("Content:1-" + msgInfo.getString("dataType").split(",").length + ":MSG"));
		String loginID = user == null ? "" : user.optString("loginID");
		// A query string with neither mode stores nothing but still answers success.
		if (query.contains("mode=NEW")) {
			Topic t = new Topic();
			t.id = msgInfo.getString("messageID");
			t.body = msg.getString("body");
			t.label = msg.optString("label");
			t.loginID = loginID;
			t.user = user;
			t.time = msgInfo.optLong("createTime");
			topics.add(t);
		} else if (query.contains("mode=REPLY")) {
			// The reply is added to every topic with the matching id; with no match it is dropped.
			for (Topic t : topics) {
				if (t.id.equals(msgInfo.getString("replyToID"))) {
					t.replies.add(new String[] {msgInfo.getString("messageID"), msg.getString("body"), loginID,
							user == null ? "" : user.optString("name")});
				}
			}
		}
		return "{\"success\":true,\"errorCode\":0}";
	}

	private String query(Map<String, String> parts) throws Exception {
		JSONObject param = new JSONObject(parts.get("QueryParam"));
		JSONObject filter = param.getJSONObject("fetchFilter");
		JSONArray messages = new JSONArray();
		if ("REPLY".equals(filter.optString("fetchType"))) {
			for (Topic t : topics) {
				if (t.id.equals(filter.optString("messageID"))) {
					for (String[] r : t.replies) {
						JSONObject u = new JSONObject().put("loginID", r[2]).put("name", r[3]);
						// The reply text goes under messageID and its id under topicID. The time
						// is the topic's plus 1000 ms, e.g. 1420000000000 becomes 1420000001000.
						messages.put(new JSONObject().put("messageID", r[1]).put("topicID", r[0])
								.put("createTime", t.time + 1000).put("userInfo", u));
					}
				}
			}
		} else {
			JSONObject user = param.optJSONObject("userInfo");
			// A missing matchValue becomes the empty string, which every label contains. With no
			// userInfo, every topic counts as the asker's.
			String match = filter.optString("matchValue", "");
			for (Topic t : topics) {
				boolean mine = user == null || user.optString("loginID").equals(t.loginID);
				if (mine && t.label.contains(match)) {
					String device = new JSONObject().put("deviceModel", "m").put("buildVersion", "b")
							.put("verName", "v").put("resolution", "r").toString();
					// The topic body goes under messageID and fixed device fields are serialised
					// into localFileName. A null filter leaves that key out of the JSON.
					messages.put(new JSONObject().put("messageID", t.body).put("topicID", t.id)
							.put("createTime", t.time).put("timestamp", t.time).put("status", 0)
							.put("dataType", t.label).put("localFileName", device).put("filter", t.filter)
							.put("userInfo", new JSONObject().put("loginID", t.loginID)));
				}
			}
		}
		return new JSONObject().put("success", true).put("errorCode", 0)
				.put("queryMessageResult", new JSONObject().put("count", 0).put("messages", messages)).toString();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** Text parts of a multipart/form-data body by part name. */
	private static Map<String, String> parseMultipart(String contentType, byte[] body) {
		Map<String, String> parts = new HashMap<String, String>();
		// Takes the text after boundary= up to the next semicolon: "multipart/form-data;
		// boundary=abc; x" gives abc.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
		// ISO-8859-1 maps each byte to one char, so splitting keeps the bytes intact. Each value
		// is then re-encoded and decoded as UTF-8.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		// Pattern.quote makes split treat the boundary literally rather than as a regex.
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			// Skips the preamble and the closing "--" piece, neither of which has a header block.
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			int ni = head.indexOf("name=\"");
			if (ni < 0) {
				continue;
			}
			String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
			String value = part.substring(headEnd + 4);
			// Drops the CRLF that comes before the next boundary delimiter.
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			parts.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return parts;
	}
}
