/*
 * Shows up to the first three picture paths passed in the "paths" extra as equal square thumbnails
 * in three fixed image slots, with a done menu item. onCreate copies the extra into picturePaths,
 * then bindImages sizes the slots and loads the files.
 */
package com.talretec.oldandroid.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.prefs.PublishSession;
import com.talretec.oldandroid.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class EditPictureDetailActivity extends EventActivity {

    private List<String> picturePaths;

    private void bindImages() {
        String videoPath = PublishSession.getInstance(this).getVideoLocalPath();
        if (!TextUtils.isEmpty(videoPath)) {
        }

        findViewById(R.id.img_show_all).setOnClickListener(this);
        ImageView picture1 = (ImageView) findViewById(R.id.image1),
                picture2 = (ImageView) findViewById(R.id.image2),
                picture3 = (ImageView) findViewById(R.id.image3);

        // Same cell size as the picker grid: screen width minus four album_horizontal_space gaps,
        // divided by three.
        int imageSize = (ScreenUtil.getScreenWidth(this) - getResources().
                getDimensionPixelSize(R.dimen.album_horizontal_space) * 4) / 3;
        // The layout params are changed in place during onCreate, before the first layout pass, so
        // the new size is used when the views are measured.
        picture1.getLayoutParams().width = imageSize;
        picture1.getLayoutParams().height = imageSize;
        picture2.getLayoutParams().width = imageSize;
        picture2.getLayoutParams().height = imageSize;
        picture3.getLayoutParams().width = imageSize;
        picture3.getLayoutParams().height = imageSize;
        // Paths after the third are ignored; a slot with no path, or an empty one, loads nothing.
        String path1 = null, path2 = null, path3 = null;
        if (picturePaths.size() >= 1) {
            path1 = picturePaths.get(0);
        }
        if (picturePaths.size() >= 2) {
            path2 = picturePaths.get(1);
        }
        if (picturePaths.size() >= 3) {
            path3 = picturePaths.get(2);
        }

        if (!TextUtils.isEmpty(path1)) {
            ImageLoader.getInstance().displayImage("file://" + path1, picture1, new ImageSize(imageSize, imageSize));
        }
        if (!TextUtils.isEmpty(path2)) {
            ImageLoader.getInstance().displayImage("file://" + path2, picture2, new ImageSize(imageSize, imageSize));
        }
        if (!TextUtils.isEmpty(path3)) {
            ImageLoader.getInstance().displayImage("file://" + path3, picture3, new ImageSize(imageSize, imageSize));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_picture_detail);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        picturePaths = new ArrayList<>();
        // A missing extra leaves the list empty, so no slot gets an image.
        List<String> paths = (List<String>) getIntent().getSerializableExtra("paths");
        if (paths != null) {
            picturePaths.addAll(paths);
        }
        bindImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done is reported as handled without further action; other items go to the base class.
        return item.getItemId() == R.id.done ? true :
                super.onOptionsItemSelected(item);
    }
}
