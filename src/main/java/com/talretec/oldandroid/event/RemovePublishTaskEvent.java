/*
 * Immutable message naming one publish task by its long id.
 */
package com.talretec.oldandroid.event;

public class RemovePublishTaskEvent {
    public final long taskId;

    public RemovePublishTaskEvent(long taskId){
        this.taskId = taskId;
    }
}
