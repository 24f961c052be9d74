// Stand-in for the app's outside servers, for tests and local runs: the API (apiUrl()), the image
// storage (websiteUrl(): PUT /<bucket>/<key> stores bytes, GET serves them) and the netdisk host
// (netdisk/...), on 127.0.0.1 with in-memory state. Point the app at it with
// ServerInfo.setServerApiUrl(apiUrl()) and ServerInfo.setWebsiteUrl(websiteUrl()).
package com.talretec.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final String ADMIN = "admin", ADMIN_PASSWORD = "admin123", USER = "alice", USER_PASSWORD = "alice123";
	/** Seeded products: pid 1 is free, pid 2 costs 10 coins; pids 1..7 exist; pid 7 is free and under 2 MB. */
	public static final int FREE_PID = 1, PRICED_PID = 2, SMALL_PID = 7;
	/** Name of the netdisk login cookie the file links require. */
	public static final String NETDISK_COOKIE = Netdisk.COOKIE;
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final Api api;
	private final Netdisk netdisk;

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api = new Api("http://127.0.0.1:" + http.getAddress().getPort() + "/", files);
		netdisk = new Netdisk(api);
		Seed.seed(api);
		http.createContext("/api/", this::handleApi);
		http.createContext("/netdisk/", ex -> handle(ex, () -> netdisk.handle(ex, path(ex, "/netdisk/"), params(ex), cookies(ex))));
		http.createContext("/", this::handleStorage);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts on a free port of 127.0.0.1. */
	public static StandInServer start() {
		return start(0);
	}

	public static StandInServer start(int port) {
		try {
			return new StandInServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** "http://127.0.0.1:PORT/api/" */
	public String apiUrl() {
		return api.base + "api/";
	}

	/** "http://127.0.0.1:PORT/": image storage and web pages (help.html, vip.html). */
	public String websiteUrl() {
		return api.base;
	}

	public void giveCoins(String username, int coins) {
		synchronized (api) {
			api.byName(username).coins += coins;
		}
	}

	/** The last code (or, for user/send_username, the username) "mailed" to the address; null if none. */
	public String mailedTo(String address) {
		synchronized (api) {
			return api.mails.get(address);
		}
	}

	/** Logs in as user/login does; the answer has LoginBean's fields: uid, email, token, nickname, avatar. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> login(String username, String password) {
		try {
			return (Map<String, Object>) api.call("user/login", Map.of("username", username, "password", password), Map.of());
		} catch (Api.ApiError e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** The netdisk login page (LinkConfig's login url; app/check_update hands it out as config.login_url). */
	public String netdiskLoginUrl() {
		return api.base + "netdisk/login";
	}

	/** A fresh netdisk login: the value of the NETDISK_COOKIE cookie the file links require. */
	public String netdiskLogin() {
		return netdisk.login();
	}

	/** The share link (baidu_link) of a product, and a file link as its share page hands out. */
	public String shareLink(int pid) {
		synchronized (api) {
			return api.products.get(pid).baiduLink;
		}
	}

	public String fileLink(int pid) {
		synchronized (api) {
			return netdisk.fileLink(api.products.get(pid));
		}
	}

	/** Every file link handed out so far answers 403 / 31064 from now on. */
	public void expireFileLinks() {
		netdisk.expireLinks();
	}

	/** The plain bytes of a seeded product's video (what the app must get after merge + decrypt). */
	public byte[] plainVideo(int pid) {
		synchronized (api) {
			return Seed.video(api.products.get(pid));
		}
	}

	public List<Map<String, String>> feedbacks() {
		synchronized (api) {
			return new ArrayList<>(api.feedbacks);
		}
	}

	/** app/check_update offers this version (its apk is served) to older apps; sysMsg is shown to all. */
	public void offerUpdate(String version, boolean force, String sysMsg) {
		synchronized (api) {
			api.latestVersion = version;
			api.force = force;
			api.sysMsg = sysMsg;
			files.put("app/oldandroid-" + version + ".apk", ("stand-in apk " + version).getBytes(StandardCharsets.UTF_8));
		}
	}

	interface Action {
		void run() throws Exception;
	}

	private static void handle(HttpExchange ex, Action action) {
		try {
			action.run();
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}

	private void handleApi(HttpExchange ex) {
		handle(ex, () -> {
			Map<String, Object> reply;
			try {
				reply = Api.m("status", 1, "data", api.call(path(ex, "/api/"), params(ex), cookies(ex)));
			} catch (Api.ApiError e) {
				reply = Api.m("status", 0, "error", Api.m("no", e.no, "msg", e.getMessage()));
			}
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
		});
	}

	private void handleStorage(HttpExchange ex) {
		handle(ex, () -> {
			String path = path(ex, "/");
			if (ex.getRequestMethod().equals("PUT")) {
				byte[] body = ex.getRequestBody().readAllBytes();
				if (!api.mayUpload(path)) {
					send(ex, 403, "text/plain", "no upload auth".getBytes(StandardCharsets.UTF_8));
					return;
				}
				files.put(path, body);
				send(ex, 200, "application/json; charset=utf-8", GSON.toJson(Api.m("url", api.base + path)).getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = files.get(path);
			if (body == null) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
					: path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
			send(ex, 200, type, body);
		});
	}

	static String path(HttpExchange ex, String prefix) {
		return ex.getRequestURI().getPath().substring(prefix.length());
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if (ex.getRequestMethod().equals("POST")) {
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parseForm(String form, Map<String, String> p) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) {
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static Map<String, String> cookies(HttpExchange ex) {
		Map<String, String> c = new HashMap<>();
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (String header : headers == null ? List.<String>of() : headers) {
			for (String part : header.split(";")) {
				int i = part.indexOf('=');
				if (i > 0) {
					c.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
				}
			}
		}
		return c;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** Runs it alone: java com.talretec.standin.StandInServer [port] (default 8080). */
	public static void main(String[] args) {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in API:      " + server.apiUrl());
		System.out.println("stand-in website:  " + server.websiteUrl() + " (images: PUT/GET /<bucket>/<key>)");
		System.out.println("stand-in netdisk:  " + server.websiteUrl() + "netdisk/login, share links " + server.shareLink(FREE_PID) + " ...");
		System.out.println("accounts: " + ADMIN + " / " + ADMIN_PASSWORD + " (email admin, publish tab), "
				+ USER + " / " + USER_PASSWORD + " (no coins; pid " + FREE_PID + " free, pid " + PRICED_PID + " costs 10)");
	}
}
