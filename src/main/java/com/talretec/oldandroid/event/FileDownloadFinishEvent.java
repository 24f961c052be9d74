/*
 * Immutable message carrying the id of one task, fixed at construction.
 */
package com.talretec.oldandroid.event;

public class FileDownloadFinishEvent {
    public final long taskId;

    public FileDownloadFinishEvent(long taskId){
        this.taskId = taskId;
    }
}
