/*
 * Immutable message pairing a download task id with its downloaded size, which is passed as
 * preformatted text rather than a number.
 */
package com.talretec.oldandroid.event;

public class DownloadProgresssEvent {
    public final long downloadTaskId;
    public final String downloadedSize;

    public DownloadProgresssEvent(long downloadTaskId, String downloadedSize){
        this.downloadTaskId = downloadTaskId;
        this.downloadedSize = downloadedSize;
    }
}
