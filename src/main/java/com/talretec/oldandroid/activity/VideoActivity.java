/*
 * Plays a local video file full screen in a Vitamio VideoView and, when the caller allows it, lets
 * the user save frames as JPEG files. onCreate reads the extras, then setupPlayer wires the touch,
 * system UI and player listeners. showControls and hideControls keep the toolbar, media
 * controller, navigation bar and controlsVisible flag in step. onBackPressed returns the capture
 * paths, duration and size as the result that launchForResult callers receive.
 */
package com.talretec.oldandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.util.FileUtils;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoActivity extends EventActivity {

    private VideoView videoView;
    private MediaController mediaController;
    private ViewGroup toolbarView;

    private View decorView;
    private boolean controlsVisible;

    private MediaPlayer mediaPlayer;
    private int maxCaptureNumber;
    private String videoPath;
    private ArrayList<String> capturePaths = new ArrayList<>();
    private int durationSec = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Opens the player with no max_capture_number extra, so it reads as 0 and the capture button
     * is hidden.
     */
    public static void launch(Activity activity, String videoPath) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("video_path", videoPath);
        activity.startActivity(intent);
    }

    /**
     * 播放视频并允许截图, 截图路径通过 onActivityResult 返回
     */
    public static void launchForResult(Activity activity, String videoPath, int maxCaptureNumber, int requestCode) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("max_capture_number", maxCaptureNumber);
        activity.startActivityForResult(intent, requestCode);
    }

    private void setupPlayer() {
        decorView = getWindow().getDecorView();
        // Keeps the app's controls in step when the system changes the navigation bar, for
        // instance when a touch reveals a hidden bar. Only the exact VISIBLE and HIDE_NAVIGATION
        // values are acted on; other flag combinations are ignored.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                switch (visibility) {
                    case View.SYSTEM_UI_FLAG_VISIBLE:
                        showControls();
                        break;

                    case View.SYSTEM_UI_FLAG_HIDE_NAVIGATION:
                        hideControls();
                        break;
                }
            }
        });

        toolbarView = (ViewGroup) findViewById(R.id.toolbar);
        toolbarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.back).setOnClickListener(this);
        View capture = findViewById(R.id.capture);
        capture.setOnClickListener(this);
        if (maxCaptureNumber > 0) {
            capture.setVisibility(View.VISIBLE);
        } else {
            capture.setVisibility(View.GONE);
        }

        videoView = (VideoView) findViewById(R.id.videoview);
        // Toggles the controls on ACTION_DOWN only. Returning true for every event keeps the
        // VideoView's own touch handling from running.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (controlsVisible) {
                        hideControls();
                    } else {
                        showControls();
                    }
                }
                return true;
            }
        });

        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // The prepared MediaPlayer is stored here, and captureFrame reads frames from it; before
        // this callback mediaPlayer is null.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                showControls();

                // getDuration is in milliseconds and is truncated to whole seconds, e.g. 95500 ms
                // gives 95.
                durationSec = (int) (mp.getDuration() / 1000);
                Log.v("VideoActivity", "durationSec:" + durationSec);
                // The size listener is attached only once the player is prepared, so videoWidth
                // and videoHeight stay 0 until it first reports a size.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        videoWidth = width;
                        videoHeight = height;
                        Log.v("VideoActivity", "resolution:" + videoWidth + "x" + videoHeight);
                    }
                });
            }
        });

        // An empty path or a missing file only shows a toast; the activity stays open with nothing
        // playing.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.show("无法播放该视频,播放地址为空");
        } else {
            File file = new File(videoPath);
            if (file.exists()) {
                videoView.setVideoPath(videoPath);
            } else {
                ToastUtils.show("视频文件不存在: " + videoPath);
            }
        }


    }

    private void showControls() {
        // Each step checks the current state first, so repeated calls, such as those from the
        // system UI listener, leave anything already in place unchanged.
        if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        if (toolbarView.getVisibility() != View.VISIBLE) {
            toolbarView.setVisibility(View.VISIBLE);
        }

        if (!mediaController.isShowing()) {
            mediaController.show(Integer.MAX_VALUE);
        }
        controlsVisible = true;
    }

    private void hideControls() {
        if (decorView.getSystemUiVisibility() != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        if (toolbarView.getVisibility() != View.GONE) {
            toolbarView.setVisibility(View.GONE);
        }

        if (mediaController.isShowing()) {
            mediaController.hide();
        }
        controlsVisible = false;
    }

    private void captureFrame() {
        // Refuses once the limit is reached; with a limit of 3, for example, the fourth tap only
        // shows the toast.
        if (capturePaths.size() >= maxCaptureNumber) {
            ToastUtils.showLong("已达最大截图张数,无法添加截图");
            return;
        }

        Bitmap frame = null;
        try {
            // A tap before the player is prepared finds mediaPlayer null, and the resulting
            // exception lands in this catch with the failure toast.
            frame = mediaPlayer.getCurrentFrame();
        } catch (Exception e) {
            ToastUtils.show("截图失败");
            return;
        }

        File tempDir = DownloadStorage.getInstance().getTempDir();

        String name = FileUtils.generateFileName() + ".jpg";

        File captureFile = new File(tempDir, name);

        try {
            FileOutputStream outputStream = new FileOutputStream(captureFile);
            // The path is added to capturePaths only after the frame is compressed and the stream
            // is closed. A failure on close is printed, but the path is still kept.
            frame.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            capturePaths.add(captureFile.getAbsolutePath());
            // The remaining count is the limit minus the captures so far; a limit of 3 after the
            // first capture shows 2.
            ToastUtils.showLong("截图成功,还可截取" + (maxCaptureNumber - capturePaths.size()) + "张图片");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ToastUtils.show("创建文件失败");
        }

    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK and always carries capture_paths, which may be empty.
        // duration is added only when positive, and the size only when both sides are positive, so
        // callers must treat those extras as optional.
        Intent intent = new Intent();
        intent.putExtra("capture_paths", capturePaths);
        if (durationSec > 0) {
            intent.putExtra("duration", durationSec);
        }
        if (videoWidth > 0 && videoHeight > 0) {
            intent.putExtra("video_width", videoWidth);
            intent.putExtra("video_height", videoHeight);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.capture:
                captureFrame();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Vitamio.isInitialized(this);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();
        // The extras are read before setupPlayer because it uses videoPath and maxCaptureNumber to
        // decide what to load and whether to show the capture button.
        videoPath = intent.getStringExtra("video_path");
        maxCaptureNumber = intent.getIntExtra("max_capture_number", 0);

        setupPlayer();
    }
}
