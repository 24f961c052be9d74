/*
 * A NetworkImageView whose load method hands the url and image loader over in one call, so the
 * Volley superclass fetches and shows the image.
 */
package com.talretec.oldandroid.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class HttpImageView extends NetworkImageView {

    public HttpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url, ImageLoader loader) {
        setImageUrl(url, loader);
    }
}
