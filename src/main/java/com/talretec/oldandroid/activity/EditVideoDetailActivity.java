/*
 * Loads one UploadTask by id in onCreate and fills a form from it and from the PublishInfoBean
 * limits: link, category, price, tags and capture thumbnails. addTag and saveCaptures write to
 * UploadDbManager as soon as they run. saveForm writes the text fields on back and on publish.
 * Publishing validates the form, then uploads each capture in order through a chain of callbacks.
 * It then posts the task's file data together with the uploaded urls to the publish endpoint. Only
 * that request's success posts RemovePublishTaskEvent and removes the task.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.MsgBean;
import com.talretec.oldandroid.bean.PublishInfoBean;
import com.talretec.oldandroid.db.UploadCapture;
import com.talretec.oldandroid.db.UploadTag;
import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.event.EditCoverEvent;
import com.talretec.oldandroid.event.RemovePublishTaskEvent;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.ImageUploader;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.photo.UploadTaskRemover;
import com.talretec.oldandroid.ui.LoadingDialog;
import com.talretec.oldandroid.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Edits a stored upload task ("task_id") with the limits of "publish_info", then uploads its
 * captures, publishes it and removes the task. Captures and tags are stored as they are chosen;
 * the link, category and price when the screen is left or publish is pressed.
 */
public class EditVideoDetailActivity extends EventActivity {

    /**
     * These request codes let onActivityResult tell a returned tag from returned captures.
     */
    private static final int REQUEST_TAG = 1;
    private static final int REQUEST_CAPTURE = 2;

    private long taskId;
    private UploadTask task;
    private PublishInfoBean publishInfo;

    private EditText linkInput, priceInput;
    private Spinner categorySpinner;
    private TextView tagsView;
    private ViewGroup capturesView;
    private LoadingDialog loadingDialog;

    /**
     * These are in-memory copies of the task's tags and captures. captureUrls is filled during
     * publishing in the same order as captures, so index i in one matches index i in the other.
     */
    private List<String> tags = new ArrayList<>();
    private List<UploadCapture> captures = new ArrayList<>();
    private List<String> captureUrls = new ArrayList<>();

    /**
     * Blank names and names already in the list are ignored, so a hot tag tapped twice is stored
     * once. Each accepted tag is inserted at once as a single row, and the whole list is redrawn,
     * joined with spaces.
     */
    private void addTag(String name) {
        if (!TextUtils.isEmpty(name) && !tags.contains(name)) {
            tags.add(name);
            UploadDbManager.getInstance(this).insertUploadTags(
                    Collections.singletonList(new UploadTag(null, taskId, name)));
            tagsView.setText(TextUtils.join(" ", tags));
        }
    }

    /**
     * Rebuilds the strip from scratch, with one square CENTER_CROP thumbnail of image_thumb_size
     * per capture, loaded from its local file path.
     */
    private void showCaptures() {
        capturesView.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.image_thumb_size);
        for (UploadCapture capture : captures) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage("file://" + capture.getFilepath(), imageView, new ImageSize(size, size));
            capturesView.addView(imageView);
        }
    }

    /**
     * New captures replace the stored ones (VideoActivity takes at most capture.max per run); the
     * first is the cover. Duration and video size are saved on the task.
     */
    private void saveCaptures(Intent data) {
        UploadDbManager dbManager = UploadDbManager.getInstance(this);
        // Each getIntExtra falls back to the task's current value, so a result without one of
        // these extras leaves that field as stored.
        task.setDuration(data.getIntExtra("duration", task.getDuration()));
        task.setVideowidth(data.getIntExtra("video_width", task.getVideowidth()));
        task.setVideoheight(data.getIntExtra("video_height", task.getVideoheight()));
        dbManager.updateUploadTask(task);

        List<String> paths = (List<String>) data.getSerializableExtra("capture_paths");
        if (paths != null && !paths.isEmpty()) {
            captures.clear();
            for (int i = 0; i < paths.size(); i++) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
                // BitmapFactory sets them to -1 if the file can't be decoded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(paths.get(i), options);
                // The i == 0 test makes the first path the cover and every other path a non-cover.
                captures.add(new UploadCapture(null, taskId, paths.get(i), options.outWidth, options.outHeight, i == 0));
            }
            // Old rows are deleted before the new ones are inserted, so the stored set is replaced
            // rather than added to.
            dbManager.deleteUploadCaptures(taskId);
            dbManager.insertUploadCaptures(captures);
            EventBus.getDefault().post(new EditCoverEvent(taskId, paths.get(0)));
            showCaptures();
        }
    }

    /**
     * Keeps the link, category and price on the task; a price that is not a number is not stored.
     */
    private void saveForm() {
        task.setUrl(linkInput.getText().toString().trim());
        Object category = categorySpinner.getSelectedItem();
        // The prompt entry at position 0 is a String, not a Category, so leaving it selected
        // stores category 0.
        task.setCategory_id(category instanceof PublishInfoBean.Category ? ((PublishInfoBean.Category) category).cid : 0);
        try {
            task.setPrice(Integer.parseInt(priceInput.getText().toString().trim()));
        } catch (NumberFormatException e) {
        }
        UploadDbManager.getInstance(this).updateUploadTask(task);
    }

    /**
     * Each failed check shows its message and sends nothing.
     */
    private void attemptPublish() {
        // The form is saved first, so what was typed is kept even when a check fails below.
        saveForm();
        String link = linkInput.getText().toString().trim();
        Object category = categorySpinner.getSelectedItem();
        // Integer.MIN_VALUE marks a price that is not a number. For example, "abc" leaves price at
        // MIN_VALUE, which is below any price.min greater than MIN_VALUE, so the range check shows
        // its toast.
        int price = Integer.MIN_VALUE;
        try {
            price = Integer.parseInt(priceInput.getText().toString().trim());
        } catch (NumberFormatException e) {
        }

        // The checks run in this order: link, category, price within min..max inclusive, then the
        // capture count against capture.min.
        if (TextUtils.isEmpty(link)) {
            ToastUtils.show(R.string.edit_video_detail_error_link);
        } else if (!(category instanceof PublishInfoBean.Category)) {
            ToastUtils.show(R.string.edit_video_detail_choose_category);
        } else if (price < publishInfo.price.min || price > publishInfo.price.max) {
            ToastUtils.show(getString(R.string.edit_video_detail_error_price, publishInfo.price.min, publishInfo.price.max));
        } else if (captures.size() < publishInfo.capture.min) {
            ToastUtils.show(getString(R.string.edit_video_detail_error_captures, publishInfo.capture.min));
        } else {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(getString(R.string.edit_video_detail_publishing)).show();
            // Urls from an earlier attempt that stopped midway are dropped, so the chain starts at
            // capture 0 with an empty list.
            captureUrls.clear();
            uploadCaptures(0, link, ((PublishInfoBean.Category) category).cid, price);
        }
    }

    /**
     * Uploads the captures one after another, then submits the form.
     */
    private void uploadCaptures(final int index, final String link, final int cid, final int price) {
        // The chain ends when index reaches the count. With no captures, which passes the checks
        // only when capture.min is 0 or less, submit runs at once.
        if (index == captures.size()) {
            submit(link, cid, price);
            return;
        }
        new ImageUploader(this, getRequestTag()).upload(captures.get(index).getFilepath(), new ImageUploader.Callback() {
            @Override
            public void onSuccess(String url) {
                captureUrls.add(url);
                uploadCaptures(index + 1, link, cid, price);
            }

            @Override
            public void onFailure() {
                // A failed upload ends the chain here: no later capture is uploaded and nothing is
                // submitted. The urls already collected stay until the next attempt clears them.
                loadingDialog.dismiss();
            }
        });
    }

    private void submit(String link, int cid, int price) {
        // The cover is found by position, as the url at the index of the capture flagged as cover.
        // If none is flagged, cover is sent as an empty string; if several are, the last one wins.
        String coverUrl = "";
        for (int i = 0; i < captures.size(); i++) {
            if (Boolean.TRUE.equals(captures.get(i).getIsCover())) {
                coverUrl = captureUrls.get(i);
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("file_hash", task.getFile_hash());
        params.put("secret_key", task.getEncrypt_key());
        // Only the file name is sent, not the local path.
        params.put("filename", new File(task.getFilepath()).getName());
        params.put("filesize", String.valueOf(task.getFilesize()));
        params.put("duration", String.valueOf(task.getDuration()));
        params.put("video_width", String.valueOf(task.getVideowidth()));
        params.put("video_height", String.valueOf(task.getVideoheight()));
        params.put("baidu_link", link);
        params.put("cid", String.valueOf(cid));
        params.put("price", String.valueOf(price));
        // Tags and capture urls go as comma-joined strings, with the captures in upload order.
        params.put("tags", TextUtils.join(",", tags));
        params.put("captures", TextUtils.join(",", captureUrls));
        params.put("cover", coverUrl);

        ApiRequest<MsgBean> request = new ApiRequest<>(ApiEndpoints.publishUrl(), params, MsgBean.class,
                new ApiListener<MsgBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                loadingDialog.dismiss();
            }

            @Override
            protected void onSuccess(String url, MsgBean response) {
                // The event carries the task id and is posted before the task is removed.
                EventBus.getDefault().post(new RemovePublishTaskEvent(taskId));
                new UploadTaskRemover(EditVideoDetailActivity.this).removeUploadTask(taskId);
                ToastUtils.show(R.string.edit_video_detail_published);
                finish();
            }
        });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one with no data, is ignored for both request codes.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_TAG) {
            addTag(data.getStringExtra("tag"));
        } else if (requestCode == REQUEST_CAPTURE) {
            saveCaptures(data);
        }
    }

    @Override
    public void onBackPressed() {
        // The form is saved before leaving, so the link, category and price typed here are stored
        // on the task.
        saveForm();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.edit_video_detail_add_tag:
                startActivityForResult(new Intent(this, EditTagActivity.class), REQUEST_TAG);
                break;
            case R.id.edit_video_detail_add_capture:
                VideoActivity.launchForResult(this, task.getFilepath(), publishInfo.capture.max, REQUEST_CAPTURE);
                break;
            case R.id.edit_video_detail_publish:
                attemptPublish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        // A missing task_id yields 0, which is looked up like any other id.
        taskId = getIntent().getLongExtra("task_id", 0);
        publishInfo = (PublishInfoBean) getIntent().getSerializableExtra("publish_info");
        UploadDbManager dbManager = UploadDbManager.getInstance(this);
        task = dbManager.getUploadTask(taskId);

        // The encrypted file is the one the user puts on the netdisk and links here.
        ((TextView) findViewById(R.id.edit_video_detail_file)).setText(task.getEncrypt_path());
        linkInput = (EditText) findViewById(R.id.edit_video_detail_link);
        linkInput.setText(task.getUrl());

        // A leading prompt entry, so no category counts as chosen until one is picked.
        List<Object> categories = new ArrayList<>();
        categories.add(getString(R.string.edit_video_detail_choose_category));
        categories.addAll(publishInfo.categorys);
        ArrayAdapter<Object> categoryAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner = (Spinner) findViewById(R.id.edit_video_detail_category);
        categorySpinner.setAdapter(categoryAdapter);
        // The loop starts at 1 to skip the prompt String, and every later entry is cast to
        // Category. If no cid equals the stored category id, the prompt stays selected.
        for (int i = 1; i < categories.size(); i++) {
            if (((PublishInfoBean.Category) categories.get(i)).cid == task.getCategory_id()) {
                categorySpinner.setSelection(i);
            }
        }

        ((TextView) findViewById(R.id.edit_video_detail_price_label)).setText(getString(
                R.string.edit_video_detail_price, publishInfo.price.min, publishInfo.price.max));
        priceInput = (EditText) findViewById(R.id.edit_video_detail_price);
        // A task as the publish tab stores it (no link, category or price yet) gets the recommended price.
        boolean edited = !TextUtils.isEmpty(task.getUrl()) || task.getCategory_id() != 0 || task.getPrice() != 0;
        priceInput.setText(String.valueOf(edited ? task.getPrice() : publishInfo.price.recommend_price));

        tagsView = (TextView) findViewById(R.id.edit_video_detail_tags);
        // Tags are read from the database, so those added on an earlier visit show again.
        for (UploadTag tag : dbManager.getUploadTags(taskId)) {
            tags.add(tag.getName());
        }
        tagsView.setText(TextUtils.join(" ", tags));
        ViewGroup hotTagsView = (ViewGroup) findViewById(R.id.edit_video_detail_hot_tags);
        if (publishInfo.hot_tags != null) {
            // Each hot tag becomes a tappable view that goes through addTag, with the same blank
            // and duplicate checks as a tag returned by EditTagActivity.
            for (final PublishInfoBean.HotTag hotTag : publishInfo.hot_tags) {
                TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.feedlist_tag, hotTagsView, false);
                tagView.setText(hotTag.name);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addTag(hotTag.name);
                    }
                });
                hotTagsView.addView(tagView);
            }
        }

        ((TextView) findViewById(R.id.edit_video_detail_captures_label)).setText(getString(
                R.string.edit_video_detail_captures, publishInfo.capture.min, publishInfo.capture.max));
        capturesView = (ViewGroup) findViewById(R.id.edit_video_detail_captures);
        // Stored captures keep the order the database returns, and that order is the upload order
        // when publishing.
        captures.addAll(dbManager.getUploadCaptures(taskId));
        showCaptures();

        findViewById(R.id.edit_video_detail_add_tag).setOnClickListener(this);
        findViewById(R.id.edit_video_detail_add_capture).setOnClickListener(this);
        findViewById(R.id.edit_video_detail_publish).setOnClickListener(this);
    }
}
