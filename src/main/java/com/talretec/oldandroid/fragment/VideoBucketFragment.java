/*
 * Shows the device's videos in a three-column grid and lets the user pick one, returning its path
 * to the host activity. loadVideos runs AlbumHelper queries on a background thread while a
 * progress view is shown. It replaces the videos list and the thumbnails map, which is keyed by
 * video id, and then refreshes the grid. Tapping a cell stores that VideoInfo as selectedVideo and
 * redraws the grid so only its mask shows. The OK button returns selectedVideo's path under
 * "video_path" and finishes the activity.
 */
package com.talretec.oldandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.photo.AlbumHelper;
import com.talretec.oldandroid.photo.VideoInfo;
import com.talretec.oldandroid.util.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示视频浏览器
 *
 */
public class VideoBucketFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View loadingView;
    private GridView videoGrid;
    private VideoAdapter adapter;

    /**
     * The background task replaces this list rather than editing it. The adapter reads the new
     * list once onPostExecute calls notifyDataSetChanged.
     */
    private List<VideoInfo> videos = new ArrayList<VideoInfo>();
    /**
     * Maps each video id to its thumbnail file path. It is filled in the same background step as
     * videos.
     */
    private Map<Long, String> thumbnails = new HashMap<Long, String>();

    /**
     * Null until the user taps a video. The adapter compares it by reference.
     */
    private VideoInfo selectedVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_video_bucket, container, false);

        loadingView = view.findViewById(R.id.loading_progress);
        view.findViewById(R.id.action_ok).setOnClickListener(this);

        videoGrid = (GridView) view.findViewById(R.id.gv_content);
        adapter = new VideoAdapter();
        videoGrid.setAdapter(adapter);
        videoGrid.setOnItemClickListener(this);

        // Starts after the adapter is attached so that onPostExecute has something to notify.
        loadVideos();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tapped item comes straight from the adapter, and a new tap replaces any earlier
        // choice.
        selectedVideo = (VideoInfo) parent.getItemAtPosition(position);
        adapter.notifyDataSetChanged();
    }

    private void loadVideos() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before the query starts, hiding the grid behind the
                // progress view.
                showLoading(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread, so it touches only the two fields and no views.
                AlbumHelper helper = new AlbumHelper(getActivity());
                videos = helper.loadVideos();
                thumbnails = helper.getVideoThumbnails(videos);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The screen may have been left while the query ran.
                if (!isAdded()) {
                    return;
                }
                adapter.notifyDataSetChanged();
                showLoading(false);
            }
        }.execute();
    }

    /**
     * On API 13 and later, cross-fades the grid and the progress view over the platform's short
     * animation time. Older versions only switch visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showLoading(final boolean showing) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and set again in each onAnimationEnd, so the final state
            // holds after the fade completes.
            videoGrid.setVisibility(showing ? View.GONE : View.VISIBLE);
            videoGrid.animate().setDuration(shortAnimTime)
                    .alpha(showing ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            videoGrid.setVisibility(showing ? View.GONE : View.VISIBLE);
                        }
                    });

            loadingView.setVisibility(showing ? View.VISIBLE : View.GONE);
            loadingView.animate().setDuration(shortAnimTime)
                    .alpha(showing ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingView.setVisibility(showing ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            loadingView.setVisibility(showing ? View.VISIBLE : View.GONE);
            videoGrid.setVisibility(showing ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.action_ok:
                // With no video chosen, only a hint toast is shown and the screen stays open.
                if (selectedVideo == null) {
                    ToastUtils.showHint("您未选择任何视频");
                } else {
                    Intent data = new Intent();
                    data.putExtra("video_path", selectedVideo.getPath());
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            default:
                break;
        }
    }

    public class VideoAdapter extends BaseAdapter {

        /**
         * Square edge for three columns: screen width minus four horizontal spaces, divided by 3.
         * For example, (1080 - 4*10) / 3 = 346 px.
         */
        private int thumbSize = (ScreenUtil.getScreenWidth(getActivity())
                - getResources().getDimensionPixelSize(R.dimen.album_horizontal_space) * 2
                - getResources().getDimensionPixelSize(R.dimen.album_horizontal_space) * 2) / 3;

        public VideoAdapter() {

        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            VideoHolder holder;
            if (convertView == null) {
                holder = new VideoHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.griditem_album_video, parent, false);
                holder.thumb = (ImageView) convertView
                        .findViewById(R.id.photo);
                holder.mask = (ImageView) convertView
                        .findViewById(R.id.img_mask);
                holder.name = (TextView) convertView.findViewById(R.id.filename);

                // The mask is sized only when a view is first inflated. Recycled views keep that
                // size.
                ViewGroup.LayoutParams pp = holder.mask.getLayoutParams();
                pp.width = thumbSize;
                pp.height = thumbSize;
                holder.mask.setLayoutParams(pp);
                convertView.setTag(holder);
            } else {
                holder = (VideoHolder) convertView.getTag();
            }

            VideoInfo video = videos.get(position);
            // Compared by reference, so only the exact VideoInfo object that was tapped shows the
            // mask.
            if (video == selectedVideo) {
                holder.mask.setVisibility(View.VISIBLE);
            } else {
                holder.mask.setVisibility(View.GONE);
            }

            String imagePath = thumbnails.get(video.getId());
            ImageLoader.getInstance().displayImage("file://" + imagePath, holder.thumb, new ImageSize(thumbSize, thumbSize));

            // The name and size come from the file at the video's path and are read from disk on
            // every bind.
            File videoFile = new File(video.getPath());
            String name = videoFile.getName();
            String videoSize = FileSizeFormatter.format(videoFile.length());
            holder.name.setText(name + "\n(" + videoSize + ")");

            // Forces the cell itself square on every bind.
            ViewGroup.LayoutParams pp = convertView.getLayoutParams();
            pp.width = thumbSize;
            pp.height = thumbSize;
            convertView.setLayoutParams(pp);

            return convertView;
        }

        /**
         * Caches a cell's thumbnail, selection mask and name label. It is stored as that view's
         * tag.
         */
        private class VideoHolder {
            public ImageView thumb;
            public ImageView mask;
            public TextView name;
        }
    }
}
