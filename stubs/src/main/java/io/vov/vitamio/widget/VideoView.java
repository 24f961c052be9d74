// Stand-in for Vitamio's io.vov.vitamio.widget.VideoView (not served): the platform VideoView with
// Vitamio's listener types, long seek positions and setVideoLayout. No renderer of its own.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

/**
 * Measuring and playback are the platform VideoView's except in STRETCH layout; each callback
 * hands its listener a new Vitamio-typed wrapper around the platform player.
 */
public class VideoView extends android.widget.VideoView {
    public static final int VIDEO_LAYOUT_SCALE = 1;
    public static final int VIDEO_LAYOUT_STRETCH = 2;

    private int videoLayout = VIDEO_LAYOUT_SCALE;
    private Uri uri;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoPath(String path) {
        uri = Uri.parse(path);
        super.setVideoPath(path);
    }

    @Override
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        super.setVideoURI(uri);
    }

    // Only STRETCH differs from the platform view: it fills the space given, ignoring the aspect.
    public void setVideoLayout(int layout, float aspectRatio) {
        // aspectRatio is ignored, unlike Vitamio, where a nonzero value replaces the video's own
        // aspect.
        videoLayout = layout;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoLayout == VIDEO_LAYOUT_STRETCH) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void seekTo(long msec) {
        super.seekTo((int) msec);
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> listener.onPrepared(wrap(mp)));
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion(wrap(mp)));
    }

    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> listener.onError(wrap(mp), what, extra));
    }

    private MediaPlayer wrap(android.media.MediaPlayer mp) {
        return new MediaPlayer(getContext(), mp, uri);
    }
}
