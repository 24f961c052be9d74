/*
 * Immutable message naming one task by its long id, fixed at construction.
 */
package com.talretec.oldandroid.event;

public class StopDownloadEvent {
    public final long taskId;

    public StopDownloadEvent(long taskId){
        this.taskId = taskId;
    }
}
