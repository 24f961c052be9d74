/*
 * Immutable message holding one download task id, set in the constructor.
 */
package com.talretec.oldandroid.event;

public class DownloadStartEvent {
    public final long downloadTaskId;

    public DownloadStartEvent( long downloadTaskId ){
        this.downloadTaskId = downloadTaskId;
    }
}
