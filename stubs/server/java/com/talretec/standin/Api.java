// Stand-in for the app's API server, for tests and local runs: answers the calls of api.ApiEndpoints
// as network.ApiRequest parses them, computed from the in-memory state kept here.
package com.talretec.standin;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Api {
	static final int PAGE_SIZE = 4;

	static class ApiError extends Exception {
		final int no;

		ApiError(int no, String msg) {
			super(msg);
			this.no = no;
		}
	}

	static class User {
		int uid, vip, coins;
		String username, password, email, authEmail = "", nickname, avatar;
		final Set<Integer> bought = new HashSet<>();
	}

	static class Category {
		int cid, parent;
		String name, desc, cover;
	}

	static class Tag {
		int id;
		String name;
	}

	static class Product {
		int pid, cid, uid, pubTime, price, duration, width, height, plainLength;
		long filesize;
		String filename, hash, secretKey, baiduLink, shareId, cover;
		final List<Tag> tags = new ArrayList<>();
		final List<Map<String, Object>> captures = new ArrayList<>();
		// seeded products only: the TEA key and the encrypted video (made on first use)
		byte[] key, video;
	}

	static class Collect {
		String cltId;
		int uid, pid, ctime;
	}

	final String base;
	final Map<String, byte[]> files;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<Integer, Category> categories = new LinkedHashMap<>();
	final Map<Integer, Tag> tags = new LinkedHashMap<>();
	final Map<Integer, Product> products = new LinkedHashMap<>();
	final List<Collect> collects = new ArrayList<>();
	final List<Map<String, Object>> shop = new ArrayList<>();
	final List<Map<String, String>> feedbacks = new ArrayList<>();
	// address -> last code (or username) mailed there; "auth:uid" / "pwd:username" -> pending code
	final Map<String, String> mails = new HashMap<>();
	final Map<String, String> codes = new HashMap<>();
	// "bucket/key" granted by image/auth -> expiry in ms
	final Map<String, Long> uploads = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	String latestVersion, sysMsg;
	boolean force;
	private int lastStamp = now(), collectSeq;

	Api(String base, Map<String, byte[]> files) {
		this.base = base;
		this.files = files;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** Strictly increasing seconds, so paging by time never meets two equal stamps. */
	int stamp() {
		lastStamp = Math.max(now(), lastStamp + 1);
		return lastStamp;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
	}

	User addUser(String username, String password, String email, String nickname) {
		User u = new User();
		u.uid = users.size() + 1;
		u.username = username;
		u.password = password;
		u.email = email;
		u.nickname = nickname;
		u.avatar = base + "avatar/default.png";
		users.put(u.uid, u);
		return u;
	}

	User byName(String username) {
		return users.values().stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
	}

	synchronized String login(User u) {
		String token = hex(16);
		sessions.put(token, u.uid);
		return token;
	}

	private void mail(String address, String text) {
		mails.put(address, text);
		System.out.println("[stand-in] mail to " + address + ": " + text);
	}

	private String code() {
		return String.format("%06d", random.nextInt(1000000));
	}

	private static void check(boolean ok, int no, String msg) throws ApiError {
		if (!ok) {
			throw new ApiError(no, msg);
		}
	}

	private static String req(Map<String, String> p, String key) throws ApiError {
		String v = p.get(key);
		check(v != null && !v.trim().isEmpty(), 1001, "缺少参数 " + key);
		return v;
	}

	private static int num(Map<String, String> p, String key) {
		return num(p.get(key));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	synchronized Object call(String path, Map<String, String> p, Map<String, String> cookie) throws ApiError {
		switch (path) {
			case "user/login": return login(p);
			case "user/register": return register(p);
			case "user/send_username": return sendUsername(p);
			case "user/pwd_code": return pwdCode(p);
			case "user/edit_password": return editPassword(p);
			case "app/check_update": return checkUpdate(cookie.getOrDefault("app_version", ""));
		}
		Integer uid = sessions.get(cookie.get("token"));
		User u = uid == null ? null : users.get(uid);
		check(u != null, 2001, "登录已失效,请重新登录");
		switch (path) {
			case "user/auth_code": return authCode(u, p);
			case "user/auth_email": return authEmail(u, p);
			case "user/email": return m("email", !u.authEmail.isEmpty() ? u.authEmail : u.email.contains("@") ? u.email : "");
			case "user/edit_nickname": u.nickname = req(p, "nickname"); return m("nickname", u.nickname);
			case "user/edit_avatar":
				String avatar = req(p, "avatar");
				u.avatar = avatar.startsWith("http") ? avatar : base + avatar.replaceFirst("^/", "");
				return m("avatar_url", u.avatar);
			case "vip/state": return m("vip", u.vip, "custom_item_title", "会员福利", "custom_item_url", base + "vip.html", "auth_email", u.authEmail);
			case "vip/apply":
				check(u.vip != 1 && u.vip != 3, 5001, "你已经是会员");
				u.vip = 2;
				return m("msg", "申请已提交,请等待审核");
			case "vip/desc": return m("buy_link", base + "vip.html", "type1_title", "永久会员", "type1_desc", "一次开通,永久有效,全部视频免费下载",
					"type2_title", "季度会员(3个月)", "type2_desc", "三个月内全部视频免费下载");
			case "app/feedback":
				req(p, "content");
				feedbacks.add(new LinkedHashMap<>(p));
				feedbacks.get(feedbacks.size() - 1).put("username", u.username);
				return m("msg", "ok");
			case "category/tree": return categoryTree();
			case "feed/category": return feed(p, x -> x.cid == num(p, "cid") || categories.get(x.cid).parent == num(p, "cid"));
			case "feed/tag": return feed(p, x -> x.tags.stream().anyMatch(t -> t.id == num(p, "tagid")));
			case "feed/tag_name": return feed(p, x -> x.tags.stream().anyMatch(t -> t.name.equalsIgnoreCase(p.get("tag_name"))));
			case "product/detail": return detail(u, product(p));
			case "product/buy": return buy(u, product(p));
			case "collection/add": return collectAdd(u, product(p));
			case "collection/list": return collectList(u, num(p, "timeline"));
			case "collection/delete": return collectDelete(u, req(p, "clt_id"));
			case "shop/list": return m("last_time", now(), "list", shop);
			case "publish/info": return publishInfo();
			case "publish/check_exist":
				String hash = req(p, "file_hash");
				return products.values().stream().anyMatch(x -> hash.equalsIgnoreCase(x.hash)) ? 1 : 0;
			case "image/auth": return imageAuth(u);
			case "publish/submit": return publish(u, p);
			default: throw new ApiError(404, "未知接口 " + path);
		}
	}

	private Object login(Map<String, String> p) throws ApiError {
		User u = byName(req(p, "username"));
		check(u != null && u.password.equals(p.get("password")), 1002, "用户名或密码错误");
		return m("uid", String.valueOf(u.uid), "email", u.email, "token", login(u), "nickname", u.nickname, "avatar", u.avatar);
	}

	private Object register(Map<String, String> p) throws ApiError {
		String username = req(p, "username").trim(), password = req(p, "password");
		check(byName(username) == null, 1003, "用户名已被注册");
		User u = addUser(username, password, p.getOrDefault("email", "").trim(), username);
		return m("uid", String.valueOf(u.uid), "email", u.email);
	}

	private Object authCode(User u, Map<String, String> p) throws ApiError {
		String email = req(p, "email").trim();
		check(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 443, "邮箱格式错误");
		String code = code();
		codes.put("auth:" + u.uid, email + " " + code);
		mail(email, code);
		return m("msg", "验证码已发送到 " + email);
	}

	private Object authEmail(User u, Map<String, String> p) throws ApiError {
		String email = req(p, "email").trim();
		check((email + " " + req(p, "code").trim()).equals(codes.get("auth:" + u.uid)), 1005, "验证码错误");
		codes.remove("auth:" + u.uid);
		u.authEmail = email;
		return m("msg", "邮箱认证成功");
	}

	private Object sendUsername(Map<String, String> p) throws ApiError {
		String email = req(p, "email").trim();
		User u = users.values().stream().filter(x -> email.equalsIgnoreCase(x.email) || email.equalsIgnoreCase(x.authEmail))
				.findFirst().orElseThrow(() -> new ApiError(1004, "该邮箱没有注册的用户"));
		mail(email, u.username);
		return m("msg", "用户名已发送到 " + email);
	}

	private Object pwdCode(Map<String, String> p) throws ApiError {
		User u = byName(req(p, "username").trim());
		check(u != null, 1004, "用户不存在");
		String address = u.authEmail.isEmpty() ? u.email : u.authEmail, code = code();
		codes.put("pwd:" + u.username, code);
		mail(address, code);
		return m("msg", "验证码已发送到 " + address);
	}

	private Object editPassword(Map<String, String> p) throws ApiError {
		String username = req(p, "username").trim(), code = req(p, "code").trim(), password = req(p, "password");
		User u = byName(username);
		check(u != null && code.equals(codes.get("pwd:" + username)), 1005, "验证码错误");
		codes.remove("pwd:" + username);
		u.password = password;
		return m("msg", "密码修改成功");
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0, d; i < Math.max(x.length, y.length); i++) {
			if ((d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0)) != 0) {
				return d;
			}
		}
		return 0;
	}

	private Object checkUpdate(String current) {
		boolean update = latestVersion != null && compareVersions(latestVersion, current) > 0;
		Map<String, Object> config = m("need_login", 1, "page_ua", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Mobile",
				"download_ua", "netdisk;7.12.1;android-android", "login_tip", "下载前请先登录网盘",
				"fail_keywords", "升级,过期,失效,不存在", "login_url", base + "netdisk/login",
				"autolink_js", "javascript:var e = document.createEvent(\"MouseEvents\");e.initEvent(\"click\", true, true);"
						+ "document.querySelector('a[class=\"g-button\"]').dispatchEvent(e);");
		return m("update", update, "force", update && force, "content", update ? "新版本 " + latestVersion + " 可用" : "",
				"last_version", update ? latestVersion : current, "url", update ? base + "app/oldandroid-" + latestVersion + ".apk" : "",
				"config", config, "sys_msg", sysMsg);
	}

	private Map<String, Object> category(Category c) {
		return m("cid", c.cid, "name", c.name, "desc", c.desc, "cover", c.cover);
	}

	private Object categoryTree() {
		List<Object> tree = new ArrayList<>();
		for (Category top : categories.values()) {
			if (top.parent == 0) {
				Map<String, Object> node = category(top);
				node.put("child", categories.values().stream().filter(c -> c.parent == top.cid).map(this::category).collect(Collectors.toList()));
				tree.add(node);
			}
		}
		return tree;
	}

	private static List<Object> tagList(Product x, String idKey) {
		return x.tags.stream().map(t -> m(idKey, t.id, "name", t.name)).collect(Collectors.toList());
	}

	private static <T> List<T> page(Stream<T> items, java.util.function.ToIntFunction<T> time, int timeline) {
		return items.filter(x -> timeline <= 0 || time.applyAsInt(x) < timeline)
				.sorted(Comparator.comparingInt(time).reversed()).limit(PAGE_SIZE).collect(Collectors.toList());
	}

	private Object feed(Map<String, String> p, Predicate<Product> filter) {
		List<Object> list = page(products.values().stream().filter(filter), x -> x.pubTime, num(p, "timeline")).stream()
				.map(x -> m("id", x.pid, "pub_time", x.pubTime, "ch", 180, "cw", 320, "cover", x.cover, "tags", tagList(x, "tid")))
				.collect(Collectors.toList());
		return m("pagesize", PAGE_SIZE, "list", list);
	}

	private Product product(Map<String, String> p) throws ApiError {
		Product x = products.get(num(p, "pid"));
		check(x != null, 3001, "作品不存在");
		return x;
	}

	private static boolean owns(User u, Product x) {
		return x.price == 0 || x.uid == u.uid || u.bought.contains(x.pid);
	}

	private Collect collected(User u, int pid) {
		return collects.stream().filter(c -> c.uid == u.uid && c.pid == pid).findFirst().orElse(null);
	}

	private Object detail(User u, Product x) {
		User pub = users.get(x.uid);
		Collect c = collected(u, x.pid);
		return m("pid", x.pid, "pub_uid", x.uid, "clt_id", c == null ? "" : c.cltId, "avatar", pub.avatar, "nickname", pub.nickname,
				"pub_time", x.pubTime, "video_width", x.width, "video_height", x.height, "filename", x.filename, "price", x.price,
				"change_time", 0, "duration", x.duration, "categories", List.of(category(categories.get(x.cid))),
				"tags", tagList(x, "id"), "baidu_link", x.baiduLink, "captures", x.captures,
				"secret_key", owns(u, x) ? x.secretKey : "", "hash", x.hash, "filesize", x.filesize);
	}

	private Object buy(User u, Product x) throws ApiError {
		if (!owns(u, x)) {
			if (u.coins < x.price) {
				throw new ApiError(4001, "鲸币不足,需要 " + x.price + " 鲸币");
			}
			u.coins -= x.price;
			u.bought.add(x.pid);
		}
		return m("msg", "ok", "pid", x.pid, "secret_key", x.secretKey);
	}

	private Object collectAdd(User u, Product x) {
		Collect c = collected(u, x.pid);
		if (c == null) {
			c = new Collect();
			c.cltId = "c" + (++collectSeq);
			c.uid = u.uid;
			c.pid = x.pid;
			c.ctime = stamp();
			collects.add(c);
		}
		return m("msg", "ok", "clt_id", c.cltId);
	}

	private Object collectList(User u, int timeline) {
		List<Object> list = page(collects.stream().filter(c -> c.uid == u.uid), c -> c.ctime, timeline).stream().map(c -> {
			Product x = products.get(c.pid);
			return m("clt_id", c.cltId, "ctime", c.ctime, "pid", x.pid, "pub_time", x.pubTime, "ch", 180, "cw", 320,
					"cover", x.cover, "tags", tagList(x, "tid"));
		}).collect(Collectors.toList());
		return m("list", list, "pagesize", PAGE_SIZE);
	}

	private Object collectDelete(User u, String cltId) throws ApiError {
		check(collects.removeIf(c -> c.uid == u.uid && c.cltId.equals(cltId)), 3002, "收藏不存在");
		return m("msg", "ok");
	}

	private Object publishInfo() {
		List<Object> cats = categories.values().stream().filter(c -> c.parent != 0)
				.map(c -> m("cid", c.cid, "name", c.name, "desc", c.desc)).collect(Collectors.toList());
		List<Object> hot = tags.values().stream()
				.sorted(Comparator.comparingLong((Tag t) -> products.values().stream().filter(x -> x.tags.contains(t)).count()).reversed())
				.limit(8).map(t -> m("id", t.id, "name", t.name)).collect(Collectors.toList());
		return m("categorys", cats, "hot_tags", hot, "price", m("min", 0, "max", 50, "recommend_price", 20), "capture", m("min", 1, "max", 10));
	}

	private Object imageAuth(User u) {
		String key = u.uid + "_" + hex(8) + ".jpg";
		long expired = System.currentTimeMillis() + 3600_000L;
		uploads.put("img/" + key, expired);
		return m("bucket", "img", "key", key, "expired", expired);
	}

	synchronized boolean mayUpload(String path) {
		Long expiry = uploads.get(path);
		return expiry != null && expiry > System.currentTimeMillis();
	}

	Tag tag(String name) {
		Tag t = tags.values().stream().filter(x -> x.name.equalsIgnoreCase(name)).findFirst().orElse(null);
		if (t == null) {
			t = new Tag();
			t.id = tags.size() + 1;
			t.name = name;
			tags.put(t.id, t);
		}
		return t;
	}

	private Object publish(User u, Map<String, String> p) throws ApiError {
		Category c = categories.get(num(p, "cid"));
		check(c != null && c.parent != 0, 1001, "请选择分类");
		Product x = new Product();
		x.pid = products.keySet().stream().max(Integer::compare).orElse(0) + 1;
		x.cid = c.cid;
		x.uid = u.uid;
		x.pubTime = stamp();
		x.price = num(p, "price");
		x.duration = num(p, "duration");
		x.width = num(p, "video_width");
		x.height = num(p, "video_height");
		x.filename = p.getOrDefault("filename", "");
		x.hash = req(p, "file_hash");
		x.secretKey = req(p, "secret_key");
		x.baiduLink = req(p, "baidu_link").trim();
		x.filesize = Long.parseLong(p.getOrDefault("filesize", "0").trim());
		for (String name : p.getOrDefault("tags", "").split(",")) {
			if (!name.trim().isEmpty() && !x.tags.contains(tag(name.trim()))) {
				x.tags.add(tag(name.trim()));
			}
		}
		x.cover = p.getOrDefault("cover", "");
		for (String url : p.getOrDefault("captures", "").split(",")) {
			if (!url.trim().isEmpty()) {
				x.captures.add(m("url", url.trim(), "width", x.width, "height", x.height, "is_cover", url.trim().equals(x.cover) ? 1 : 0));
			}
		}
		if (x.cover.isEmpty() && !x.captures.isEmpty()) {
			x.cover = (String) x.captures.get(0).get("url");
		}
		products.put(x.pid, x);
		return m("msg", "发布成功", "pid", x.pid);
	}
}
