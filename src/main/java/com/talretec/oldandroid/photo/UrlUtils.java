/*
 * Appends query arguments to a URL: values are form-encoded, keys go in as given, and every pair
 * ends with '&', so "/p" with {a="x y"} becomes "/p?a=x+y&". Null args return url unchanged.
 */
package com.talretec.oldandroid.photo;

import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {
    public static String buildUrl(String url, Map<String, String> args) {
        if (args != null) {
            StringBuffer sb = new StringBuffer(url);
            sb.append('?');
            for (Map.Entry<String, String> entry : args.entrySet()) {
                sb.append(entry.getKey());
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append('&');
            }
            url = sb.toString();
        }
        return url;
    }
}
