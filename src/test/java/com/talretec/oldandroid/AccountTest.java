package com.talretec.oldandroid;

import com.talretec.oldandroid.prefs.UserInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AccountTest extends AppTest {
	static final String PASSWORD = "secret1";

	/** Calls the stand-in API with the stored login; returns its "data" (or throws on status 0). */
	static Object api(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path).openConnection();
		c.setRequestProperty("Cookie", "token=" + UserInfo.getInstance().getToken());
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		if (reply.getInt("status") != 1) {
			throw new IllegalStateException(reply.toString());
		}
		return reply.get("data");
	}

	/** A new account of its own (so no other test's state shows), logged in. */
	static String registerAndLogin() throws Exception {
		String name = "u" + System.nanoTime();
		api("user/register", "username=" + name + "&password=" + PASSWORD + "&email=" + name + "@example.com");
		loginAs(name, PASSWORD);
		return name;
	}

	static void loginAs(String name, String password) {
		java.util.Map<String, Object> login = server.login(name, password);
		UserInfo.getInstance().setToken(String.valueOf(login.get("token")));
		UserInfo.getInstance().setUid(String.valueOf(login.get("uid")));
		UserInfo.getInstance().setEmail(String.valueOf(login.get("email")));
	}
}
