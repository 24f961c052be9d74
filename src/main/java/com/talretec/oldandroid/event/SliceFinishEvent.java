/*
 * Immutable message identifying one slice, by int id, within a task given by long id.
 */
package com.talretec.oldandroid.event;

public class SliceFinishEvent {
    public final long taskId;
    public final int sliceId;

    public SliceFinishEvent( long taskId, int sliceId ){
        this.taskId = taskId;
        this.sliceId = sliceId;
    }
}
