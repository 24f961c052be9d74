/*
 * A process-wide holder of Volley queues. getInstance lazily creates the single manager,
 * addRequest tags requests and enqueues them on the shared queue, and cancelAll drops pending
 * requests carrying a given tag. Image loading uses a second queue with a 16 MiB disk cache plus a
 * BitmapLruCache, so image traffic stays apart from API calls.
 */
package com.talretec.oldandroid.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talretec.oldandroid.cache.BitmapLruCache;

/**
 * <p>描述：Volley请求管理类</p>
 */
public class RequestManager {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static RequestManager instance;
    private Context context;

    /**
     * The context from the first getInstance call is kept for the manager's lifetime, and contexts
     * passed in later calls are ignored.
     */
    private RequestManager(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(Volley.newRequestQueue(this.context, 16 * 1024 * 1024),
                new BitmapLruCache(context));
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }

        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * A null tag leaves the request's current tag unchanged.
     */
    public <T> void addRequest(Request<T> request, Object tag) {
        if (tag != null) {
            request.setTag(tag);
        }

        getRequestQueue().add(request);
    }

    /**
     * A null tag is skipped because Volley's cancelAll rejects null tags with an exception.
     */
    public void cancelAll(Object tag) {
        if (tag != null) {
            getRequestQueue().cancelAll(tag);
        }

    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
