/*
 * Immutable message reporting a transfer rate in bytes per second for one channel of one download
 * task; all three fields are fixed at construction.
 */
package com.talretec.oldandroid.event;

public class Download2SpeedEvent {
    public final long downloadTaskId;
    public final int channelId;
    public final long bytesPerSecond;

    public Download2SpeedEvent( long downloadTaskId, int channelId, long bytesPerSecond ){
        this.downloadTaskId = downloadTaskId;
        this.channelId = channelId;
        this.bytesPerSecond = bytesPerSecond;
    }
}
