/*
 * Turns a byte count into a short label, stepping by 1024 from bytes up to gigabytes.
 */
package com.talretec.oldandroid.util;

import java.util.Locale;

public class FileSizeFormatter {

    /**
     * For example 512 gives "512B" and 1536 gives "1.50KB".
     */
    public static String format(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        // Covers everything from 1 GB up, e.g. 3221225472 gives "3.00GB"; Locale.US keeps a dot as
        // the decimal separator.
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}
