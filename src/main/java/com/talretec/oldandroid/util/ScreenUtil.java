package com.talretec.oldandroid.util;

import android.content.Context;

public class ScreenUtil {

    /**
     * Width of the display in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
