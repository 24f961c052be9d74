/*
 * Immutable message pairing a task id with a cover path string, both final.
 */
package com.talretec.oldandroid.event;

public class EditCoverEvent {
    public final long taskId;
    public final String coverPath;

    public EditCoverEvent(long taskId, String coverPath){
        this.taskId = taskId;
        this.coverPath = coverPath;
    }
}
