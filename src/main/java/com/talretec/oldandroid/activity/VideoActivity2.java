/*
 * Plays a local file or an http stream through a Vitamio VideoView with gesture controls. onCreate
 * picks the source from the video_path extra and registers the prepare, completion and error
 * listeners; the lifecycle callbacks pause, resume and stop playback. Touches go first to a
 * GestureDetector, whose GestureListener toggles play on a double tap and seeks 10 seconds on a
 * horizontal fling, bounded by the duration saved at prepare time. When the finger lifts,
 * hideHandler hides the volume overlay after a short delay, and the back key asks for confirmation
 * before finishing.
 */
package com.talretec.oldandroid.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talretec.oldandroid.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class VideoActivity2 extends EventActivity {

    private static final String TAG = VideoActivity2.class.getSimpleName();
    private VideoView videoView;

    private AudioManager audioManager;
    private GestureDetector gestureDetector;

    private long duration;
    private long seekPosition;

    private ImageView operationBgView;
    private ImageView operationPercentView;

    private int maxVolume;
    private int volumeLevel = -1;
    private MediaController mediaController;
    private String videoPath;

    private View decorView;
    private View operationVolumeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Vitamio.isInitialized(this);
        setContentView(R.layout.activity_video2);

        videoPath = getIntent().getStringExtra("video_path");

        decorView = getWindow().getDecorView();
        // When the system reports a visibility change, the reported flag is applied again only if
        // the decor view's current flags differ from it.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                switch (visibility) {
                    case View.SYSTEM_UI_FLAG_VISIBLE:
                        if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        break;

                    case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                        if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                        break;
                }
            }
        });

        videoView = (VideoView) findViewById(R.id.surface_view);
        operationVolumeView = findViewById(R.id.operation_volume);
        operationBgView = (ImageView) findViewById(R.id.operation_bg);
        operationPercentView = (ImageView) findViewById(R.id.operation_percent);

        //media controller
        mediaController = new MediaController(this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (!TextUtils.isEmpty(videoPath)) {
            // Only strings starting with "http:" are parsed into a Uri; any other string is
            // treated as a file path.
            if (videoPath.startsWith("http:")) {
                videoView.setVideoURI(Uri.parse(videoPath));
            } else {
                videoView.setVideoPath(videoPath);
            }
            videoView.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH, 0);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();

            // duration is kept in milliseconds here and is the upper bound for forward flings in
            // GestureListener.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setPlaybackSpeed(1.0f);
                    duration = mediaPlayer.getDuration();
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Toast.makeText(VideoActivity2.this, R.string.video_finish, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            // Returning true reports the error as handled. The dialog's only button finishes the
            // activity; dismissing the dialog any other way leaves the activity open.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    new AlertDialog.Builder(VideoActivity2.this)
                            .setTitle(R.string.video_error)
                            .setPositiveButton(R.string.video_error_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).show();
                    return true;
                }
            });
        } else {
            // With no path, none of the player listeners are set, but the gesture detector below
            // is still created.
            Toast.makeText(this, R.string.no_such_movie, Toast.LENGTH_SHORT).show();
        }

        // Created last in onCreate; onTouchEvent relies on it being non-null.
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    /**
     * Created as a field on the thread that builds the activity, so its messages run on the main
     * thread; message 0 is the only one ever sent.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            operationVolumeView.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed here, and the activity finishes only when the positive
            // button is chosen. setCancelable(false) means the dialog cannot be dismissed with
            // back or an outside touch.
            case KeyEvent.KEYCODE_BACK://返回
                new AlertDialog.Builder(this)
                        .setMessage(R.string.alertdialog_message)
                        .setTitle(R.string.alertdialog_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alertdialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                VideoActivity2.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.alertdialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            default:
                break;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // Pausing here and resuming in onResume ties playback to the activity being in front;
            // onDestroy then ends it with stopPlayback.
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector reports as handled return at once and skip the ACTION_UP step below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // When the finger lifts, the volume level is reset to -1 and the overlay hide is
                // rescheduled. Removing any pending message 0 first means a burst of lifts leaves
                // a single hide, 500 ms after the last one.
                volumeLevel = -1;
                hideHandler.removeMessages(0);
                hideHandler.sendEmptyMessageDelayed(0, 500);
                break;
            default:
                break;
        }


        return super.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        //双击
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between pause and start. The super call returns false, so the detector does
            // not report the double tap as consumed.
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }

            return super.onDoubleTap(e);
        }

        //快速滑动
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Reads the current position in ms. Only horizontal travel of more than 120 px counts;
            // vertical distance and velocity are ignored.
            seekPosition = videoView.getCurrentPosition();
            if ((e1.getX() - e2.getX()) > 120) { //快退10秒
                // Rewind stops at the start: at 7000 ms it seeks to 0, and at 25000 ms it seeks to
                // 15000.
                if (seekPosition < 10 * 1000) {
                    seekPosition = 0;
                    videoView.seekTo(seekPosition);
                } else {
                    videoView.seekTo(seekPosition - 10 * 1000);
                }
                operationBgView.setImageResource(R.drawable.video_volumn_bg);
            } else if ((e2.getX() - e1.getX()) > 120) {  //快进10秒
                // Fast-forward stops at the saved duration: at 55000 ms of a 60000 ms video it
                // seeks to 60000 rather than 65000.
                if ((seekPosition + 10 * 1000) > duration) {
                    seekPosition = duration;
                    videoView.seekTo(seekPosition);
                } else {
                    videoView.seekTo(seekPosition + 10 * 1000);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        //滚动
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling falls through to the default, which returns false and consumes nothing.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
