// Stand-in for the netdisk host the app downloads shared videos from, for tests and local runs:
// login page (sets the BDUSS cookie), share pages with the file link BaiduWebViewActivity picks up,
// and file links served with Range as download.DownloadThread expects.
package com.talretec.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Netdisk {
	static final String COOKIE = "BDUSS";
	static final long LINK_TTL = 8 * 3600_000L;
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final Api api;
	private final Set<String> logins = new HashSet<>();
	// sign of an issued file link -> {pid, expiry in ms}
	private final Map<String, long[]> links = new HashMap<>();

	Netdisk(Api api) {
		this.api = api;
	}

	synchronized String login() {
		String token = api.hex(24);
		logins.add(token);
		return token;
	}

	synchronized String fileLink(Api.Product x) {
		String sign = api.hex(12);
		links.put(sign, new long[]{x.pid, System.currentTimeMillis() + LINK_TTL});
		return api.base + "netdisk/file/" + x.filename + "?fid=" + x.pid + "&sign=" + sign;
	}

	synchronized void expireLinks() {
		links.clear();
	}

	void handle(HttpExchange ex, String path, Map<String, String> p, Map<String, String> cookies) throws IOException {
		if (path.equals("login")) {
			if (p.getOrDefault("username", "").trim().isEmpty()) {
				StandInServer.send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>登录网盘</title></head><body>"
						+ "<form method=\"post\" action=\"" + api.base + "netdisk/login\"><input name=\"username\"/>"
						+ "<input name=\"password\" type=\"password\"/><button type=\"submit\">登录</button></form></body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else {
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + login() + "; Path=/");
				StandInServer.send(ex, 200, "text/html; charset=utf-8", Seed.page("登录成功", p.get("username")));
			}
		} else if (path.startsWith("s/")) {
			Api.Product x = product(path.substring(2));
			if (x == null) {
				StandInServer.send(ex, 404, "text/html; charset=utf-8", Seed.page("分享的文件不存在", "链接错误或已被取消分享"));
			} else {
				String link = fileLink(x);
				StandInServer.send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + x.filename
						+ " 网盘分享</title></head><body><h1>" + x.filename + "</h1><p>" + x.filesize + " 字节</p>"
						+ "<a class=\"g-button\" href=\"" + link + "\">下载</a></body></html>").getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.startsWith("file/")) {
			serveFile(ex, p, cookies);
		} else {
			StandInServer.send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private Api.Product product(String shareId) {
		synchronized (api) {
			return api.products.values().stream().filter(x -> shareId.equals(x.shareId)).findFirst().orElse(null);
		}
	}

	private void serveFile(HttpExchange ex, Map<String, String> p, Map<String, String> cookies) throws IOException {
		long[] link;
		boolean loggedIn;
		synchronized (this) {
			loggedIn = logins.contains(cookies.get(COOKIE));
			link = links.get(p.getOrDefault("sign", ""));
		}
		if (!loggedIn) {
			error(ex, 31045, "user not exists");
			return;
		}
		if (link == null || link[1] < System.currentTimeMillis() || !String.valueOf(link[0]).equals(p.get("fid"))) {
			error(ex, 31064, "file link expired");
			return;
		}
		byte[] video;
		Api.Product x;
		synchronized (api) {
			x = api.products.get((int) link[0]);
			if (x.video == null) {
				x.video = Seed.encryptedVideo(x);
			}
			video = x.video;
		}
		long start = 0, end = video.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		boolean ranged = m.matches();
		if (ranged) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + video.length);
				StandInServer.send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + video.length);
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=\"" + x.filename + ".zip\"");
		int length = (int) (end - start + 1);
		ex.sendResponseHeaders(ranged ? 206 : 200, length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(video, (int) start, length);
		} catch (IOException e) {
			// the app cancels a channel by dropping its connection
		}
		ex.close();
	}

	private void error(HttpExchange ex, int code, String msg) throws IOException {
		StandInServer.send(ex, 403, "application/json; charset=utf-8",
				StandInServer.GSON.toJson(Api.m("error_code", code, "error_msg", msg)).getBytes(StandardCharsets.UTF_8));
	}
}
