// Stand-in for the stats server behind https://api.stats.example/v1.0/, which can't be had here.
// A small working replacement for the tests, over TLS with the key of the JVM's default SSLContext
// (javax.net.ssl.keyStore, which the build makes for api.stats.example): it decodes the Base64
// bodies and X-DEVICE/X-CLIENT headers that PayloadCodec makes, checks X-SIGN, stores every
// post, and answers from the data it is given. Point api.stats.example at this machine with
// -Djdk.net.hosts.file (see README.md).
package net.fennora.statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsServer {
	/** What was posted, by endpoint name ("yl-record"): {"device":..,"client":..,"body":..} each. */
	public final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<>();
	/** What the server knows, by endpoint name: a client_version, a black list, a config or "uuids". */
	public final Map<String, JSONObject> data = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final String salt;

	public StatsServer(int port, String salt) throws Exception {
		this.salt = salt;
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server = https;
		server.createContext("/v1.0/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public List<JSONObject> posts(String name) {
		return posts.computeIfAbsent(name, k -> new ArrayList<>());
	}

	private static String decode(String text) {
		return text == null ? null : new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}

	private boolean signed(String path, String deviceId, String sign) throws Exception {
		String[] parts = sign == null ? new String[0] : sign.split(",");
		if (parts.length != 2)
			return false;
		byte[] digest = MessageDigest.getInstance("MD5").digest((deviceId + salt + path + parts[1]).getBytes(StandardCharsets.UTF_8));
		return String.format("%032X", new BigInteger(1, digest)).equals(parts[0]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring("/v1.0/".length()).replace(".json", "");
		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			JSONObject device = new JSONObject(decode(exchange.getRequestHeaders().getFirst("X-DEVICE")));
			String client = decode(exchange.getRequestHeaders().getFirst("X-CLIENT"));
			JSONObject body = new JSONObject(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (!signed(path, device.optString("device_id"), exchange.getRequestHeaders().getFirst("X-SIGN"))) {
				answer.put("code", 1001);
			} else {
				JSONObject post = new JSONObject().put("device", device).put("body", body);
				if (client != null)
					post.put("client", new JSONObject(client));
				synchronized (posts) {
					posts(name).add(post);
				}
				answer.put("code", 0).put("context", answer(name, body, post.optJSONObject("client")));
			}
		} catch (IllegalArgumentException e) {
			status = 404;
		} catch (Exception e) {
			status = 400;
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(String name, JSONObject body, JSONObject client) throws Exception {
		JSONObject known = data.get(name);
		JSONObject request = body.optJSONObject("context");
		JSONObject context = new JSONObject();
		switch (name) {
		case "yl-record":
		case "yl-error-report":
			break;
		case "yl-check-uuid":
			JSONArray uuids = known == null ? new JSONArray() : known.optJSONArray("uuids");
			context.put("checked", uuids.toString().contains("\"" + request.optString("uuid") + "\"") ? "true" : "false");
			break;
		case "yl-check-for-update":
		case "yl-ec-check-for-update":
			int current = ("yl-check-for-update".equals(name) ? client : request).optInt("version_code");
			if (known != null && known.optInt("version_code") > current)
				context.put("client_version", known);
			break;
		case "yl-rv-check-for-update":
			if (known != null && !known.optString("md5").equals(request.optString("md5")))
				context.put("client_version", known);
			break;
		case "yl-eco-black-list":
		case "yl-config":
			if (known != null)
				context = known;
			break;
		default:
			throw new IllegalArgumentException(name);
		}
		return context;
	}
}
