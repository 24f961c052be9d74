/*
 * Value object for one byte range of a task: its index, the total slice count, inclusive start and
 * end offsets (an end of -1 runs to the end of the file), the channel running it and, once
 * finished, the path of its slice file. DownloadManager fills it and DownloadThread reads it.
 */
package com.talretec.oldandroid.download;

import java.io.Serializable;

/**
 * 分片任务结构信息
 */
public class DownloadSlice implements Serializable {

    private long startOffset;
    private long endOffset;
    /**
     * Set by DownloadThread only after the slice file is renamed into place; it then holds that
     * file's absolute path.
     */
    private String url;
    private int channelId;
    private int sliceId;//分片序号
    private int sliceCount;//总分片数

    public DownloadSlice(int sliceId, int sliceCount) {
        this.sliceId = sliceId;
        this.sliceCount = sliceCount;
    }

    public int getSliceId() {
        return sliceId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public int getSliceCount() {
        return sliceCount;
    }

    public int getChannelId() {
        return channelId;
    }
}
