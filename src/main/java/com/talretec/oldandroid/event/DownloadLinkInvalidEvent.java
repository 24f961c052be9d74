/*
 * Immutable message carrying one task id, fixed when constructed.
 */
package com.talretec.oldandroid.event;

public class DownloadLinkInvalidEvent {
    public final long taskId;

    public DownloadLinkInvalidEvent(long taskId){
        this.taskId = taskId;
    }
}
