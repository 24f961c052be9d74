/*
 * Serializable record of one media-store video: its numeric _ID, which AlbumHelper uses to fetch a
 * thumbnail, and its file path.
 */
package com.talretec.oldandroid.photo;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    private long id;
    private String path;

    public long getId() {
        return id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return this.path;
    }
}
