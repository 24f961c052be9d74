/*
 * Groups the images of one media-store bucket under its display name; AlbumHelper.loadImageBuckets
 * creates one per bucket id and appends ImageInfo entries to the list from getImages.
 */
package com.talretec.oldandroid.photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumBucket implements Serializable {
    private String name;
    private int count = 0;
    private List<ImageInfo> images = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }

    public List<ImageInfo> getImages() {
        return images;
    }
}
