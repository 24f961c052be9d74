/*
 * Supplies server-corrected current time in seconds and a local date-time string laid out as
 * yyyyMMdd_HH-mm-ss.
 */
package com.talretec.oldandroid.util;

import com.talretec.oldandroid.prefs.ServerInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    public static long getCurrentTimeSeconds() {
        // Local epoch seconds plus the offset held by ServerInfo.
        return System.currentTimeMillis() / 1000 + ServerInfo.getInstance().getServerTimeInterval();
    }

    public static String getTimestampString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HH-mm-ss");
        return format.format(new Date());
    }
}
