package com.talretec.oldandroid.util;

import android.net.Uri;
import android.text.TextUtils;

public class DownloadLinkChecker {

    /**
     * A netdisk file link: its path holds "/file/" and its query a fid parameter.
     */
    public static boolean isDownloadLink(String url) {
        if (!isRemote(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String query = uri.getEncodedQuery();
        return path != null && path.contains("/file/") && query != null && ("&" + query).contains("&fid=");
    }

    public static boolean isValidUrl(String url) {
        return isRemote(url) && !TextUtils.isEmpty(Uri.parse(url).getHost());
    }

    /**
     * http or https.
     */
    public static boolean isRemote(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
