/*
 * Holds one UPLOAD_CAPTURE row in boxed fields, so any of them may be null, with a getter and
 * setter for each field. taskId is the link to the capture's UploadTask, and isCover marks a
 * capture as the cover. Width and height are kept beside the file path.
 */
package com.talretec.oldandroid.db;

/**
 * Entity stored by UploadCaptureDao in table UPLOAD_CAPTURE: one captured frame of an UploadTask.
 */
public class UploadCapture {

    private Long id;
    private Long taskId;
    private String filepath;
    private Integer width;
    private Integer height;
    private Boolean isCover;

    /**
     * The only constructor, so every field must be supplied, and null is accepted for any of them.
     */
    public UploadCapture(Long id, Long taskId, String filepath, Integer width, Integer height, Boolean isCover) {
        this.id = id;
        this.taskId = taskId;
        this.filepath = filepath;
        this.width = width;
        this.height = height;
        this.isCover = isCover;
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

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Boolean getIsCover() {
        return isCover;
    }

    public void setIsCover(Boolean isCover) {
        this.isCover = isCover;
    }

}
