/*
 * Turns a count of seconds into short Chinese text, e.g. 3725 gives "1小时2分" and 90 gives "1分钟";
 * zero or negative gives an empty string.
 */
package com.talretec.oldandroid.util;

public class DurationFormat {

    public static String formatDuration(int duration) {
        String durationStr = "";
        if (duration <= 0) {
            // do nothing
        } else if (duration < 60) {
            durationStr = duration + "秒";
        } else if (duration < 3600) {
            durationStr = duration / 60 + "分钟";
        } else {
            durationStr = duration / 3600 + "小时" + duration % 3600 / 60 + "分";
        }
        return durationStr;
    }
}
