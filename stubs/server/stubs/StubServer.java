/*
 * The stub server (stubs/): one HTTP server on loopback that plays the outside servers the app
 * talks to, doing their work with its own small state:
 *   /payment/register, /payment/tracking   payment registration and tracking
 *   /paygate/test/gendata                  the payment gateway's test data
 *   /oauth/authorize, /graph/...           the login service and its graph
 *   /zcredits/test/gendata                 the credits service's test data
 *   /paycenter/google/notify               the game's passport server
 *   /sdk-sso3/images/...                   the image host (reached as an HTTP proxy)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import vn.com.quadeno.app51.lib.app.HttpUtils;

public class StubServer {
	/** Every payment registration query and every tracking record received, in order. */
	public static final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
	public static final List<String> trackingRecords = new CopyOnWriteArrayList<>();
	/** Every order posted to the passport server. */
	public static final List<Map<String, String>> passportOrders = new CopyOnWriteArrayList<>();

	/** The login service's users: profile, friends and the fan pages they like. */
	static final Map<String, JSONObject> USERS = new HashMap<>();
	static final Map<String, List<String>> FRIENDS = new HashMap<>();
	static final Map<String, List<String>> FAN_OF = new HashMap<>();
	static {
		try {
			USERS.put("alice", new JSONObject().put("id", "1001").put("username", "alice").put("displayname", "Alice").put("gender", "female"));
			USERS.put("bob", new JSONObject().put("id", "1002").put("username", "bob").put("displayname", "Bob").put("gender", "male"));
			USERS.put("carol", new JSONObject().put("id", "1003").put("username", "carol").put("displayname", "Carol").put("gender", "female"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		FRIENDS.put("alice", Arrays.asList("bob", "carol"));
		FRIENDS.put("bob", Arrays.asList("alice"));
		FRIENDS.put("carol", Arrays.asList("alice"));
		FAN_OF.put("alice", Arrays.asList("armedwarriors"));
		FAN_OF.put("bob", Arrays.asList());
		FAN_OF.put("carol", Arrays.asList("armedwarriors"));
	}
	/** Login codes issued, each bound to its user. */
	static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
	static final AtomicInteger COUNTER = new AtomicInteger();

	private static HttpServer sServer;

	/** Starts the server once per process and answers its base URL, http://127.0.0.1:port. */
	public static synchronized String start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			sServer.createContext("/", StubServer::handle);
			sServer.start();
		}
		return "http://127.0.0.1:" + sServer.getAddress().getPort();
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
			q.putAll(parse(HttpUtils.readStream(ex.getRequestBody())));
			if (path.equals("/payment/register")) {
				registrations.add(q);
				boolean ok = !q.getOrDefault("appData", "").isEmpty() && !q.getOrDefault("transId", "").isEmpty();
				json(ex, 200, new JSONObject().put("returnCode", ok ? 1 : -1)
						.put("message", ok ? "registered " + q.get("transId") : "appData and transId are required"));
			} else if (path.equals("/payment/tracking")) {
				trackingRecords.add(q.get("msg[]"));
				System.out.println("[stub] tracking record: " + q.get("msg[]"));
				json(ex, 200, new JSONObject().put("returnCode", 1));
			} else if (path.equals("/paygate/test/gendata")) {
				int n = COUNTER.incrementAndGet();
				json(ex, 200, new JSONObject().put("appid", "testapp" + n).put("transid", "T" + System.currentTimeMillis() + n)
						.put("appdata", UUID.randomUUID().toString()));
			} else if (path.equals("/zcredits/test/gendata")) {
				json(ex, 200, new JSONObject().put("data", "zc-" + UUID.randomUUID()));
			} else if (path.equals("/oauth/authorize")) {
				authorize(ex, q);
			} else if (path.startsWith("/graph/")) {
				graph(ex, path.substring("/graph".length()), q);
			} else if (path.equals("/paycenter/google/notify")) {
				passportOrders.add(q);
				try {
					send(ex, 200, "text/plain", new JSONObject(q.get("data")).getString("developerPayload").getBytes(StandardCharsets.UTF_8));
				} catch (JSONException | NullPointerException e) {
					send(ex, 400, "text/plain", "malformed data".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.startsWith("/sdk-sso3/images/")) {
				// Every image path gets the same bytes. They are read from stubs/close.png,
				// resolved against the process's working directory, whereas an image host serves a
				// different image for each path.
				send(ex, 200, "image/png", Files.readAllBytes(Paths.get("stubs/close.png")));
			} else {
				send(ex, 404, "text/plain", ("no stub for " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Without a user, the login form; with one, the redirect to redirect_uri with a new code. */
	static void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		String user = q.get("user");
		String redirect = q.getOrDefault("redirect_uri", "") + "?state=" + enc(q.getOrDefault("state", ""));
		if (user == null) {
			StringBuilder page = new StringBuilder("<html><body><form method=\"get\">");
			for (Map.Entry<String, String> e : q.entrySet()) {
				page.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
			}
			page.append("User: <input name=\"user\"><input type=\"submit\" value=\"Login\"></form></body></html>");
			send(ex, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (USERS.containsKey(user)) {
			String code = UUID.randomUUID().toString();
			// The issued code is itself the access_token that graph looks up in SESSIONS, so the
			// client never exchanges it for a token. A standard OAuth provider instead trades the
			// code for a separate token at a token endpoint.
			SESSIONS.put(code, user);
			redirect += "&code=" + code;
		} else {
			redirect += "&error=unknown_user";
		}
		ex.getResponseHeaders().set("Location", redirect);
		send(ex, 302, "text/plain", new byte[0]);
	}

	/** The graph for the user of a code this server issued; anything else is an error answer. */
	static void graph(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException {
		String user = SESSIONS.get(q.getOrDefault("access_token", ""));
		if (user == null) {
			json(ex, 401, new JSONObject().put("error", "invalid access_token"));
		} else if (path.equals("/me")) {
			JSONObject profile = USERS.get(user);
			JSONObject answer = new JSONObject();
			for (String field : q.getOrDefault("fields", "id").split(",")) {
				if (profile.has(field.trim())) answer.put(field.trim(), profile.get(field.trim()));
			}
			json(ex, 200, answer);
		} else if (path.equals("/me/friends")) {
			JSONArray friends = new JSONArray();
			for (String friend : FRIENDS.get(user)) friends.put(USERS.get(friend));
			json(ex, 200, new JSONObject().put("data", friends));
		} else if (path.equals("/me/isfanof")) {
			json(ex, 200, new JSONObject().put("isfan", FAN_OF.get(user).contains(q.get("fanpage"))));
		} else {
			json(ex, 404, new JSONObject().put("error", "unknown graph path " + path));
		}
	}

	static Map<String, String> parse(String s) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (s == null || s.isEmpty()) return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	static String enc(String s) throws UnsupportedEncodingException {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
