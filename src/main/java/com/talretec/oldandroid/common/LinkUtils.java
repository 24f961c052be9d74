package com.talretec.oldandroid.common;

import android.text.TextUtils;
import android.webkit.CookieManager;

public class LinkUtils {
    // netdisk login cookie
    private static final String LOGIN_COOKIE = "BDUSS";

    /**
     * True when the WebView cookies for url hold a non-empty netdisk login cookie.
     */
    public static boolean isValidLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            return false;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(LOGIN_COOKIE) && !pair[1].isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
