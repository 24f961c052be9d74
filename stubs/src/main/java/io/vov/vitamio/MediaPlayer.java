// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (not served): wraps the platform player that the
// stand-in VideoView hands to its listeners, with the listener types the callers use.
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.PlaybackParams;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayer {
    private final Context context;
    private final android.media.MediaPlayer player;
    private final Uri uri;

    public MediaPlayer(Context context, android.media.MediaPlayer player, Uri uri) {
        this.context = context;
        this.player = player;
        this.uri = uri;
    }

    public long getDuration() {
        return player.getDuration();
    }

    public void setPlaybackSpeed(float speed) {
        // The platform player starts playing when it is given a speed; Vitamio's keeps its state.
        if (player.isPlaying()) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener((mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }

    // The frame at the current position, read from the same source.
    public Bitmap getCurrentFrame() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime(player.getCurrentPosition() * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        } finally {
            retriever.release();
        }
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }
}
