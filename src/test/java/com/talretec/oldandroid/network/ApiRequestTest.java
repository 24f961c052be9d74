/*
 * Checks how ApiRequest turns replies into ApiListener calls without a request queue: each case
 * builds a request, feeds a response or error straight into the parse and deliver steps, and
 * compares the callbacks recorded in calls. Toasts shown by the listener's base class are read
 * back through ShadowToast. The last test covers the cache key, which drops the t and TOKEN
 * parameters, and the Cookie header built from UserInfo.
 */
package com.talretec.oldandroid.network;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talretec.oldandroid.AppTest;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.prefs.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class ApiRequestTest extends AppTest {
	/**
	 * toString gives "id:name", so a parsed list prints as [1:a, 2:b] in the recorded success
	 * line.
	 */
	public static class Item {
		int id;
		String name;

		@Override
		public String toString() {
			return id + ":" + name;
		}
	}

	/** What the listener was told, one line a call. */
	private final List<String> calls = new ArrayList<>();

	/**
	 * onError and onServerError call super first, so the base class still shows its toast before
	 * the line is recorded.
	 */
	private final ApiListener<Object> listener = new ApiListener<Object>(RuntimeEnvironment.getApplication()) {
		@Override
		public void onStart() {
			calls.add("start");
		}

		@Override
		protected void onError(int errorType, String errorInfo) {
			super.onError(errorType, errorInfo);
			calls.add("error " + errorType);
		}

		@Override
		protected void onSuccess(String url, Object response) {
			calls.add("success " + response);
		}

		@Override
		protected void onServerError(String path, ErrorMsg errorMsg) {
			super.onServerError(path, errorMsg);
			calls.add("server " + errorMsg.getNo() + " " + errorMsg.getMsg());
		}
	};

	private ApiRequest<Item> request(String url) {
		return new ApiRequest<>(url, Item.class, listener);
	}

	/**
	 * Does what Volley's dispatcher would: parses a 200 reply with a UTF-8 JSON content type, then
	 * delivers the parsed result; calls is cleared first so only this reply's callbacks are
	 * joined.
	 */
	private String deliver(String body) {
		calls.clear();
		ApiRequest<Item> request = request("http://h/a");
		NetworkResponse response = new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8),
				Map.of("Content-Type", "application/json; charset=utf-8"), false);
		request.deliverResponse(request.parseNetworkResponse(response).result);
		return String.join(", ", calls);
	}

	@Test
	public void parsesStatusOneAsArrayOrObjectZeroAsServerErrorElseUnknown() {
		// Every sequence starts with "start" though nothing here calls onStart, so creating or
		// delivering the request calls it.
		assertEquals("start, success [1:a, 2:b]", deliver("{\"status\":1,\"data\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]}"));
		// An empty data array is delivered as null, not as an empty list.
		assertEquals("start, success null", deliver("{\"status\":1,\"data\":[]}"));
		assertEquals("start, success 3:c", deliver("{\"status\":1,\"data\":{\"id\":3,\"name\":\"c\"}}"));
		// A status 0 reply must toast its message and leave the token set here untouched.
		UserInfo.getInstance().setToken("kept");
		assertEquals("start, server 3001 作品不存在", deliver("{\"status\":0,\"error\":{\"no\":3001,\"msg\":\"作品不存在\"}}"));
		assertEquals("作品不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("kept", UserInfo.getInstance().getToken());
		// Any status other than 0 and 1 gives error type 1 with the unknown-error toast, and so
		// does a body that is not JSON.
		assertEquals("start, error 1", deliver("{\"status\":2,\"data\":{}}"));
		assertEquals("未知错误", ShadowToast.getTextOfLatestToast());
		assertEquals("start, error 1", deliver("<html>502</html>"));
	}

	@Test
	public void volleyErrorsToastByType() {
		// cases[i] holds the expected error type and toast for errors[i].
		String[][] cases = {{"2", "网络未连接,请检查网络设置"}, {"3", "请求超时,请稍后重试"}, {"4", "网络错误,请稍后重试"},
				{"5", "服务器错误,请稍后重试"}, {"1", "未知错误"}};
		// In Volley NoConnectionError extends NetworkError, so the request must test for it first
		// to give 2 rather than 4; a plain VolleyError falls through to 1.
		VolleyError[] errors = {new NoConnectionError(), new TimeoutError(), new NetworkError(),
				new ServerError(new NetworkResponse(500, new byte[0], new HashMap<>(), false)), new VolleyError("odd")};
		for (int i = 0; i < errors.length; i++) {
			calls.clear();
			request("http://h/a").deliverError(errors[i]);
			assertEquals("start, error " + cases[i][0], String.join(", ", calls));
			assertEquals(cases[i][1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void cacheKeyDropsTokenParamsAndCookieCarriesTheLogin() {
		// Volley's key is "<method>:<url>"
		assertEquals("0:http://h/a?x=1&y=2", request("http://h/a?t=9&x=1&TOKEN=ab&y=2").getCacheKey());
		// Dropping the only pair keeps the bare "?".
		assertEquals("0:http://h/a?", request("http://h/a?t=1").getCacheKey());
		// An empty t, a t whose value holds "=", and tt are all kept.
		assertEquals("0:http://h/a?t=&t=a=b&tt=1", request("http://h/a?t=&t=a=b&tt=1").getCacheKey());
		assertEquals("0:http://h/a", request("http://h/a").getCacheKey());

		UserInfo.getInstance().setUid("42");
		UserInfo.getInstance().setToken("tok");
		Map<String, String> cookie = new HashMap<>();
		// Values are cut at the first "=" only and keys are not trimmed, so both lookups hit only
		// if the header puts no space after ";".
		for (String pair : request("http://h/a").getHeaders().get("Cookie").split(";")) {
			cookie.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
		}
		assertEquals("42", cookie.get("uid"));
		assertEquals("tok", cookie.get("token"));
	}
}
