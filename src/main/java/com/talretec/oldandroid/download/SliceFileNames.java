/*
 * Names each slice file by its slice id alone, e.g. slice 3 becomes "3".
 */
package com.talretec.oldandroid.download;

/**
 * 分片文件名统一生成器
 */
public class SliceFileNames {

    public static String getSliceFileName(DownloadSlice slice) {
        return String.valueOf(slice.getSliceId());
    }

}
