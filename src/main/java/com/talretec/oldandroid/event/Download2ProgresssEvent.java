/*
 * Immutable message carrying one task id, set once in the constructor.
 */
package com.talretec.oldandroid.event;

public class Download2ProgresssEvent {
    public final long taskId;

    public Download2ProgresssEvent(long taskId){
        this.taskId = taskId;
    }
}
