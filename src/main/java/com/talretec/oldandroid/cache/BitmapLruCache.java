/*
 * An LruCache of bitmaps keyed by URL that Volley's ImageLoader uses as its in-memory cache.
 * getBitmap and putBitmap forward to get and put, and sizeOf measures each entry in bytes, so the
 * limit set in the constructor is a byte budget.
 */
package com.talretec.oldandroid.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader, an eighth of the app's memory class, counted in bytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(Context context) {
        // The memory class is in megabytes, so a value of 64 gives 64*1024*1024/8 = 8388608 bytes,
        // which is 8 MB.
        super(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Must use bytes, the same unit as the constructor's maximum size, or the byte limit would
        // no longer apply.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
