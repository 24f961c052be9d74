/*
 * Opens a feed list filtered by one tag, taken from the launching intent. onCreate reads the
 * tag_id and tag_name extras, shows the name as the toolbar title when it is non-empty, and adds a
 * FeedListFragment to the fragment container, built either by id or by name.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.fragment.FeedListFragment;

/**
 * 通过 tag_id 或 tag_name 打开标签列表
 * tag_id 大于0时按id加载, 否则按 tag_name 加载
 * 传入 tag_name 时以其作为标题, 否则显示默认标题
 */
public class TagFeedListActivity extends EventActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_feedlist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        Intent intent = getIntent();
        // A missing tag_id reads as 0, which falls through to the by-name branch below.
        int tagId = intent.getIntExtra("tag_id", 0);
        String title = intent.getStringExtra("tag_name");

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        FeedListFragment feedListFragment =
                tagId > 0 ? FeedListFragment.newInstanceByTagId(tagId)
                        : FeedListFragment.newInstanceByTagName(title);

        getFragmentManager().beginTransaction()
                .add(R.id.fragment, feedListFragment)
                .commit();

    }
}
