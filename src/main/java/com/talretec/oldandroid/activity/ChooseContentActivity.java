/*
 * Lets the user pick content from two pages, a PictureBucketFragment and a PhotoBucketFragment,
 * held in a ViewPager and switched by two tabs placed in the toolbar. A tab click only moves the
 * pager. The page-change listener then moves the selected state between the tabs, so the pager
 * alone decides which tab looks selected. The max_picture_count extra, 1 by default, is exposed
 * through getMaxPictureCount.
 */
package com.talretec.oldandroid.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.fragment.BaseFragment;
import com.talretec.oldandroid.fragment.PhotoBucketFragment;
import com.talretec.oldandroid.fragment.PictureBucketFragment;

public class ChooseContentActivity extends EventActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private TextView tab1View;
    private TextView tab2View;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // Keeps the tab highlight in sync with the selected page
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0: {
                // Each branch flips only a tab whose state differs, so selecting the current page
                // again changes nothing.
                if (tab2View.isSelected()) {
                    tab2View.setSelected(false);
                }
                if (!tab1View.isSelected()) {
                    tab1View.setSelected(true);
                }
                break;
            }
            case 1: {
                if (!tab2View.isSelected()) {
                    tab2View.setSelected(true);
                }
                if (tab1View.isSelected()) {
                    tab1View.setSelected(false);
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tab1:
                // The pager moves only when the page differs; the onPageSelected that follows
                // updates the tab highlight.
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.tab2:
                if (viewPager.getCurrentItem() != 1) {
                    viewPager.setCurrentItem(1);
                }
                break;
        }
    }

    /**
     * Read once in onCreate from max_picture_count, and 1 when the extra is missing.
     */
    private int maxPictureCount;

    public int getMaxPictureCount() {
        return maxPictureCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_photo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Empty title, so only the custom tab view shows in the toolbar.
        toolbar.setTitle("");
        // Inflated against the toolbar but not attached, then added with centered
        // Toolbar.LayoutParams so the tabs sit in the middle of the toolbar.
        View view = getLayoutInflater().inflate(R.layout.tabs_choose_pic, toolbar, false);
        tab2View = (TextView) view.findViewById(R.id.tab2);
        tab2View.setOnClickListener(this);
        tab1View = (TextView) view.findViewById(R.id.tab1);
        tab1View.setOnClickListener(this);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        view.setLayoutParams(layoutParams);
        toolbar.addView(view);
        setToolbar(toolbar);
        maxPictureCount = getIntent().getIntExtra("max_picture_count", 1);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The framework FragmentManager matches the v13 FragmentPagerAdapter, which works with
        // android.app.Fragment.
        TabPagerAdapter adapter = new TabPagerAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // The pager already starts at page 0, so no page change is reported for it and tab1 is
        // selected by hand.
        tab1View.setSelected(true);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager, so getItem runs
     * only for a position that has no fragment yet.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem(int) and the two tabs. A position outside 0–1 would give a
            // null fragment.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new PictureBucketFragment();
                    break;
                case 1:
                    fragment = new PhotoBucketFragment();
                    break;
            }
            return fragment;
        }
    }
}
