/*
 * Lets the user replace their avatar in two network steps. The picked image file is uploaded
 * through ImageUploader, and the url it returns is sent to the edit-avatar endpoint. The picker is
 * ChooseContentActivity, asked for one picture, and its result comes back through
 * onActivityResult. progressView and chooseButton are switched together in showProgress, so the
 * button is disabled for as long as the progress view shows.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.EditAvatarBean;
import com.talretec.oldandroid.event.EditAvatarEvent;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.ImageUploader;
import com.talretec.oldandroid.prefs.UserInfo;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Picks one picture, uploads it and sets it as the avatar. On success it stores the new url in
 * UserInfo, posts an EditAvatarEvent and closes.
 */
public class EditAvatarActivity extends EventActivity {

    private View progressView, chooseButton;

    /**
     * Request code 1 here must match the check in onActivityResult, and max_picture_count 1 asks
     * the picker for a single image.
     */
    private void choosePicture() {
        Intent intent = new Intent(this, ChooseContentActivity.class);
        intent.putExtra("max_picture_count", 1);
        startActivityForResult(intent, 1);
    }

    /**
     * The choose button is disabled while progress shows, so no new pick can start a second upload
     * over a running one.
     */
    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        chooseButton.setEnabled(!show);
    }

    /**
     * This is the first of two steps: the local file is uploaded, and only the url it returns goes
     * on to submitAvatar. If the upload fails, the progress is hidden and the button enabled
     * again, and nothing else changes.
     */
    private void uploadAvatar(String path) {
        showProgress(true);
        new ImageUploader(this, getRequestTag()).upload(path, new ImageUploader.Callback() {
            @Override
            public void onSuccess(String url) {
                submitAvatar(url);
            }

            @Override
            public void onFailure() {
                showProgress(false);
            }
        });
    }

    private void submitAvatar(String avatarUrl) {
        HashMap<String, String> params = new HashMap<>();
        params.put("avatar", avatarUrl);
        ApiRequest<EditAvatarBean> request = new ApiRequest<>(ApiEndpoints.editAvatarUrl(), params,
                EditAvatarBean.class, new ApiListener<EditAvatarBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                showProgress(false);
            }

            @Override
            protected void onSuccess(String url, EditAvatarBean response) {
                // The stored and posted avatar is the avatar_url the server returns in its
                // response, not the uploaded url that was sent to it.
                UserInfo.getInstance(EditAvatarActivity.this).setAvatar(response.avatar_url);
                EventBus.getDefault().post(new EditAvatarEvent(response.avatar_url));
                finish();
            }
        });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Only the first path is used, matching the single picture asked for. A null or empty
            // list does nothing.
            List<String> paths = (List<String>) data.getSerializableExtra("paths");
            if (paths != null && !paths.isEmpty()) {
                uploadAvatar(paths.get(0));
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.edit_avatar_choose) {
            choosePicture();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_avatar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        progressView = findViewById(R.id.edit_avatar_progress);
        chooseButton = findViewById(R.id.edit_avatar_choose);
        chooseButton.setOnClickListener(this);
        // The picker opens at once; the button opens it again after a cancel or a failed upload.
        if (savedInstanceState == null) {
            choosePicture();
        }
    }
}
