// Stand-in for the app's API / image storage / netdisk host, for tests and local runs: the seed data
// made in code at start (accounts, categories, products with covers, captures and videos, shop).
package com.talretec.standin;

import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.util.ByteStringCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Seed {
	static final String[][] USERS = {
			{"admin", "admin123", "admin", "管理员"},
			{"alice", "alice123", "alice@example.com", "Alice"}};
	// top categories {cid, name, desc}, each followed by its two children
	static final String[][] CATEGORIES = {
			{"1", "影视", "电影与纪录片"}, {"11", "电影", "短片与预告"}, {"12", "纪录片", "纪实影像"},
			{"2", "生活", "吃喝与出行"}, {"21", "美食", "美食视频"}, {"22", "旅行", "旅途见闻"},
			{"3", "风光", "城市与自然"}, {"31", "城市", "城市街景"}, {"32", "自然", "山川湖海"}};
	static final String[] TAGS = {"风景", "城市", "美食", "旅行", "夜景", "纪实"};
	// products {pid, cid, price, tag ids...}; pid 1 is free, pid 2 costs 10 coins
	static final int[][] PRODUCTS = {
			{1, 11, 0, 1, 4}, {2, 11, 10, 2, 5}, {3, 11, 0, 1, 2}, {4, 11, 20, 6},
			{5, 11, 0, 4, 5}, {6, 21, 5, 3, 4}, {7, 31, 0, 2, 5}};

	static void seed(Api api) throws IOException {
		for (String[] u : USERS) {
			api.addUser(u[0], u[1], u[2], u[3]);
		}
		api.files.put("avatar/default.png", image(png(96, 96, 0x3366cc, 0xffffff)));
		int parent = 0;
		for (String[] c : CATEGORIES) {
			Api.Category cat = new Api.Category();
			cat.cid = Integer.parseInt(c[0]);
			cat.parent = cat.cid < 10 ? 0 : parent;
			parent = cat.cid < 10 ? cat.cid : parent;
			cat.name = c[1];
			cat.desc = c[2];
			// category covers are shown by Fresco, which does not decrypt: stored plain
			api.files.put("category/" + cat.cid + ".png", png(240, 144, 0x208040 + cat.cid * 0x0a0a0a, 0xf0f0f0));
			cat.cover = api.base + "category/" + cat.cid + ".png";
			api.categories.put(cat.cid, cat);
		}
		for (String name : TAGS) {
			api.tag(name);
		}
		int now = Api.now();
		for (int[] row : PRODUCTS) {
			Api.Product x = new Api.Product();
			x.pid = row[0];
			x.cid = row[1];
			x.price = row[2];
			for (int i = 3; i < row.length; i++) {
				x.tags.add(api.tags.get(row[i]));
			}
			x.uid = 1;
			x.pubTime = now - x.pid * 3600;
			x.duration = 60 + x.pid * 13;
			x.width = 1280;
			x.height = 720;
			x.filename = "sample" + x.pid + ".mp4";
			// over 4 MB, so the app cuts it into 2 slices of 2 MB (SMALL_PID: one slice); not a multiple of 8, so it is padded
			x.plainLength = x.pid == StandInServer.SMALL_PID ? 1_234_567 : 4_500_000 + x.pid * 1001 + 3;
			x.filesize = 1 + (x.plainLength + 7) / 8 * 8;
			x.key = new byte[16];
			new Random(x.pid * 31L).nextBytes(x.key);
			x.secretKey = ByteStringCodec.encode(x.key);
			x.hash = md5(video(x));
			x.shareId = Long.toHexString(new Random(-x.pid).nextLong() & Long.MAX_VALUE);
			x.baiduLink = api.base + "netdisk/s/" + x.shareId;
			for (int i = 0; i < 3; i++) {
				String path = "img/p" + x.pid + "_" + i + ".png";
				api.files.put(path, image(png(320, 180, 0x102030 * x.pid + i * 0x300000, 0xe0e0e0)));
				x.captures.add(Api.m("url", api.base + path, "width", 320, "height", 180, "is_cover", i == 0 ? 1 : 0));
			}
			x.cover = api.base + "img/p" + x.pid + "_0.png";
			api.products.put(x.pid, x);
		}
		String[][] shop = {{"372724", "288.00", "机械键盘", "淘宝"}, {"348073", "59.00", "手机支架", "京东"}, {"351120", "19.90", "数据线", "淘宝"}};
		for (int i = 0; i < shop.length; i++) {
			api.files.put("shop/" + i + ".png", image(png(120, 120, 0xcc6633 + i * 0x1100, 0xffffff)));
			api.files.put("shop/" + i + ".html", page(shop[i][2], shop[i][2] + " " + shop[i][1] + " 元 (" + shop[i][3] + ")"));
			api.shop.add(Api.m("id", shop[i][0], "price", shop[i][1], "cover", api.base + "shop/" + i + ".png",
					"link", api.base + "shop/" + i + ".html", "desc", shop[i][2], "source", shop[i][3]));
		}
		api.files.put("help.html", page("帮助中心", "浏览分类, 收藏作品, 购买后在下载页获取网盘链接并下载。"));
		api.files.put("vip.html", page("会员", "会员可免费下载全部视频。"));
	}

	static byte[] page(String title, String body) {
		return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
				+ body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** The plain bytes of a seeded product's video. */
	static byte[] video(Api.Product x) {
		byte[] b = new byte[x.plainLength];
		new Random(x.pid).nextBytes(b);
		return b;
	}

	/** The video as the netdisk serves it: TEA stream format with the product's key, as SliceMergeService decrypts. */
	static byte[] encryptedVideo(Api.Product x) throws IOException {
		return tea(video(x), x.key, Limits.TEA_ROUNDS);
	}

	/** An image as the app's image requests expect it: TEA stream format with the key Apper decrypts with. */
	static byte[] image(byte[] png) throws IOException {
		return tea(png, "KV4EDcCTCmeMwE8a".getBytes(), Limits.TEA_ROUNDS);
	}

	static byte[] tea(byte[] plain, byte[] key, int rounds) throws IOException {
		Path dir = Files.createTempDirectory("standin");
		File in = dir.resolve("plain").toFile();
		Files.write(in.toPath(), plain);
		File out = new TeaCrypto(key, rounds).encryptFile(in, dir.toFile());
		byte[] encrypted = Files.readAllBytes(out.toPath());
		Files.delete(out.toPath());
		Files.delete(in.toPath());
		Files.delete(dir);
		return encrypted;
	}

	static String md5(byte[] data) {
		try {
			return ByteStringCodec.encode(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A checkered RGB PNG, written by hand (no AWT). */
	static byte[] png(int w, int h, int rgb1, int rgb2) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = (x / 16 + y / 16) % 2 == 0 ? rgb1 : rgb2;
				raw.write(c >> 16 & 255);
				raw.write(c >> 8 & 255);
				raw.write(c & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(z);
		raw.writeTo(deflater);
		deflater.finish();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(data, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
		chunk(data, "IDAT", z.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
