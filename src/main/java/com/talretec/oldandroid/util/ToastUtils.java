/*
 * Every public variant ends in showText: show and its aliases give short toasts and showLong a
 * long one. The resource-id forms first look up the string on AppContext.context.
 */
package com.talretec.oldandroid.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talretec.oldandroid.app.AppContext;

/**
 * Toasts on AppContext.context. Calls from other threads are posted to the main thread.
 */
public class ToastUtils {

    public static void show(String text) {
        showText(text, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        // getString runs on the calling thread, so only the finished text is posted when the
        // caller is off the main thread.
        show(AppContext.context.getString(resId));
    }

    public static void showLong(String text) {
        showText(text, Toast.LENGTH_LONG);
    }

    public static void showError(String text) {
        show(text);
    }

    public static void showToast(String text) {
        show(text);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void toast(String text) {
        show(text);
    }

    public static void toast(int resId) {
        show(resId);
    }

    public static void showHint(String text) {
        show(text);
    }

    public static void showHint(int resId) {
        show(resId);
    }

    private static void showText(final String text, final int duration) {
        // Comparing loopers tells whether the caller is the main thread; a background thread
        // without a looper gets null and takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppContext.context, text, duration).show();
        } else {
            // A new Handler on the main looper is made for each call; text and duration are final
            // so the runnable can capture them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.context, text, duration).show();
                }
            });
        }
    }
}
