/*
 * Holds one row of UPLOAD_TAG as three nullable fields, the row id, the owning task's id and the
 * tag name, which UploadTagDao reads and writes through the constructor and accessors.
 */
package com.talretec.oldandroid.db;

/**
 * Entity stored by UploadTagDao in table UPLOAD_TAG: one tag name of an UploadTask.
 */
public class UploadTag {

    /**
     * Null until the row is inserted; UploadTagDao then sets it to the assigned rowid.
     */
    private Long id;
    private Long taskId;
    private String name;

    public UploadTag(Long id, Long taskId, String name) {
        this.id = id;
        this.taskId = taskId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
