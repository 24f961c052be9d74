/*
 * Serializable record of one media-store image: its _ID kept as a string, its file path, and an
 * int selected value that starts at 0 and is only stored here.
 */
package com.talretec.oldandroid.photo;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    private int selected = 0;
    private String id;
    private String path;

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
