/*
 * Wraps a Volley request that fetches a JSON envelope and decodes it into an ApiResponse for a
 * given bean class. On the network thread, parseNetworkResponse decodes the body bytes and
 * parseResponse reads the status field. Volley then calls deliverResponse, which routes by status
 * to the ApiListener, while transport failures reach deliverError and become the listener's error
 * codes. Each request carries identity and app details in a Cookie header. The cache key drops t
 * and token query parameters. Retries are turned off, and the default timeout is 15 seconds.
 */
package com.talretec.oldandroid.network;

import android.os.Build;

import com.google.gson.Gson;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.common.AppLauncher;
import com.talretec.oldandroid.prefs.UserInfo;
import com.talretec.oldandroid.util.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>描述：网络请求</p>
 */
public class ApiRequest<T> extends Request<ApiResponse<T>> {
    //数据类型
    private Class<T> responseClass;
    //回调
    private ApiListener listener;
    //请求路径
    private String url;
    //请求参数
    private Map<String, String> params;
    //请求优先级
    private Priority priority;

    /**
     * Sends a GET with no form parameters and the 15000 ms default timeout.
     */
    public ApiRequest(String url, Class<T> responseClass, ApiListener listener) {
        this(false, url, responseClass, listener);
    }

    /**
     * Sends a POST whose body getParams builds from params. params is assigned after delegation
     * because the chained constructor has no slot for it.
     */
    public ApiRequest(String url, Map<String, String> params, Class<T> responseClass, ApiListener listener) {
        this(true, url, responseClass, listener, 15000);
        this.params = params;
    }



    public ApiRequest(boolean post, String url, Class<T> responseClass, ApiListener listener) {
        this(post, url, responseClass, listener, 15000);
    }

    /**
     * A DefaultRetryPolicy with 0 retries and a backoff of 1.0 allows a single attempt bounded by
     * timeout. The Volley error listener passed to super is null, so failures surface through the
     * deliverError override below.
     */
    public ApiRequest(boolean post, String url, Class<T> responseClass, ApiListener listener, int timeout) {
        super(post ? Method.POST : Method.GET, url, null);
        this.responseClass = responseClass;
        this.listener = listener;
        this.url = url;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(timeout, 0, 1.0F);
        setRetryPolicy(retryPolicy);

    }


    /**
     * Runs on Volley's worker thread and always returns success. A malformed body therefore
     * reaches deliverResponse as status -1 rather than arriving as a VolleyError. The response's
     * cache headers decide whether Volley may cache the result.
     */
    @Override
    protected Response<ApiResponse<T>> parseNetworkResponse(NetworkResponse response) {
        String body = "";
        try {
            // The charset comes from Content-Type. If it is unsupported, UTF-8 is used. If that
            // also fails, body stays "" and parseResponse turns it into status -1.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));


        } catch (UnsupportedEncodingException e) {
            try {
                body = new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        ApiResponse<T> res = parseResponse(body);
        return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
    }


    /**
     * 解析响应：status 为 0 时读取 error，为 1 时读取 data（数组或单个对象），其余情况记为 -1
     */
    private ApiResponse<T> parseResponse(String response) {
        ApiResponse<T> resp = new ApiResponse<>();

        Gson gson = new Gson();
        try {
            JSONObject json = new JSONObject(response);
            // getInt throws when status is missing or not numeric. That lands in the outer catch,
            // which yields -1 and keeps the raw body.
            resp.setStatus(json.getInt("status"));

            switch (resp.getStatus()) {
                case ApiResponse.STATUS_ERROR:
                    // optString gives "" when error is absent. The ErrorMsg parsed from it is
                    // later handed to onServerError.
                    resp.setError(gson.fromJson(json.optString("error"), ErrorMsg.class));
                    break;
                case ApiResponse.STATUS_OK:
                    try {
                        // When data is an array, each element is turned back into text and parsed
                        // by Gson as responseClass. When data is an object, null or missing,
                        // getJSONArray throws and the inner catch parses it as a single object.
                        // For example, {"status":1,"data":[{},{}]} gives list=true with two items,
                        // while {"status":1,"data":{}} gives list=false.
                        JSONArray array = json.getJSONArray("data");
                        resp.setList(true);
                        List<T> list = new ArrayList<>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            T item = gson.fromJson(array.get(i).toString(), responseClass);
                            list.add(item);
                        }
                        resp.setDataList(list);
                    } catch (JSONException e) {
                        resp.setList(false);
                        resp.setData(gson.fromJson(json.optString("data"), responseClass));
                    }
                    break;
                default:
                    // Any other status, such as 2, is folded into -1, so notifyListener reports it
                    // as an unknown error.
                    resp.setStatus(-1);
                    resp.setRaw(new ApiResponse.RawResponse(response));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resp.setStatus(-1);
            resp.setRaw(new ApiResponse.RawResponse(response));
        }
        return resp;
    }

    /**
     * Rebuilds the query string without pairs whose key is t or token, ignoring case. For example,
     * "/a?t=5&id=3&Token=x" becomes "/a?id=3". Pairs without exactly one "=" are kept as they are,
     * so "token=" and "token=a=b" survive. A URL whose pairs are all removed ends with a bare "?".
     */
    private String stripTokenParams(String url) {
        if (url == null) {
            return null;
        } else {
            StringBuffer buf = new StringBuffer();
            int idx = url.indexOf("?");
            if (idx >= 0) {
                buf.append(url.substring(0, idx + 1));
                String qs = url.substring(idx + 1);
                String[] pairs = qs.split("&");

                for (int i = 0; i < pairs.length; ++i) {
                    String pair = pairs[i];
                    String[] keyValue = pair.split("=");
                    if (keyValue.length != 2 || !this.isTokenParam(keyValue[0])) {
                        // No separator is added right after "?", so the first kept pair is not
                        // preceded by "&".
                        if (!buf.toString().endsWith("?")) {
                            buf.append("&");
                        }

                        buf.append(pair);
                    }
                }
            } else {
                buf.append(url);
            }

            return buf.toString();
        }
    }


    private boolean isTokenParam(String key) {
        String[] tokenKeys = new String[]{"t", "token"};

        for (int i = 0; i < tokenKeys.length; ++i) {
            if (tokenKeys[i].equalsIgnoreCase(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the main thread through deliverResponse, and onStart fires just before the result
     * handler. An empty list is delivered as null, so onSuccess may receive null, a List or a
     * single T, and the listener must tell which. parseResponse leaves no status other than -1, 0
     * or 1.
     */
    protected void notifyListener(ApiResponse<T> response) {
        listener.onStart();
        switch (response.getStatus()) {
            case -1:
                listener.onError(ApiListener.ERROR_UNKNOWN, "Unknown pt json status:" + response.getStatus());
                break;
            case ApiResponse.STATUS_ERROR:
                listener.onServerError(url, response.getError());
                break;
            case ApiResponse.STATUS_OK:
                if (response.isList()) {
                    if (response.getDataList().size() == 0) {
                        listener.onSuccess(url, null);
                    } else {
                        listener.onSuccess(url, response.getDataList());
                    }
                } else {
                    listener.onSuccess(url, response.getData());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        super.deliverError(volleyError);
        listener.onStart();
        // NoConnectionError is a subclass of Volley's NetworkError. It must therefore be tested
        // before NetworkError, or it would be reported as a generic network error.
        int errorType = ApiListener.ERROR_UNKNOWN;
        if (volleyError instanceof NoConnectionError) {
            errorType = ApiListener.ERROR_NETWORK_NO_CONNECTION;
        } else if (volleyError instanceof TimeoutError) {
            errorType = ApiListener.ERROR_NETWORK_TIMEOUT;
        } else if (volleyError instanceof NetworkError) {
            errorType = ApiListener.ERROR_NETWORK_ERROR;
        } else if (volleyError instanceof ServerError) {
            errorType = ApiListener.ERROR_NETWORK_SERVERT;
        }
        String errorInfo;
        // When a response arrived, errorInfo carries the HTTP status, for example "ServerError
        // code=500". Otherwise it carries the exception message.
        if (volleyError.networkResponse != null) {
            errorInfo = volleyError.getClass().getSimpleName() + " code=" + volleyError.networkResponse.statusCode;
        } else {
            errorInfo = volleyError.getClass().getSimpleName() + " " + volleyError.getMessage();
        }

        listener.onError(errorType, errorInfo);
    }

    @Override
    protected void deliverResponse(ApiResponse<T> response) {
        notifyListener(response);
    }

    /**
     * Strips t and token from Volley's default key, so requests that differ only in those values
     * share one cache entry.
     */
    @Override
    public String getCacheKey() {
        return stripTokenParams(super.getCacheKey());
    }

    /**
     * Built fresh on each call, so uid, token and the seconds timestamp t reflect UserInfo and the
     * clock when Volley asks for headers. The req_crypt and resp_crypt flags are always sent as
     * false.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String os = "android" + "," + Build.VERSION.RELEASE;
        String version = AppLauncher.getVersionName();

        String cookie = "uid=" + UserInfo.getInstance().getUid();
        cookie = cookie + ";app_version=" + version;
        cookie = cookie + ";token=" + UserInfo.getInstance().getToken();
        cookie = cookie + ";os=" + os;
        cookie = cookie + ";t=" + TimeUtil.getCurrentTimeSeconds();
        headers.put("Cookie", cookie + ";req_crypt=false;resp_crypt=false;");


        return headers;
    }

    /**
     * Returns a new map on each call, so Volley's body encoding never touches the caller's params.
     * Without params, as with the GET constructors, Volley's default applies.
     */
    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        if (params != null) {
            Map<String, String> p = new HashMap<>();


            for (Map.Entry<String, String> entry : params.entrySet()) {
                String value = entry.getValue();
                p.put(entry.getKey(), value);
            }
            return p;
        }
        return super.getParams();
    }

    @Override
    public Priority getPriority() {
        // Falls back to Volley's default priority while the field is null.
        return priority != null ? priority : super.getPriority();
    }
}
