/*
 * Lets the user pick a video from one of two pages, a file browser and a video bucket list, shown
 * in a ViewPager with two tab labels placed in the toolbar. Tabs and page are kept in step both
 * ways: tab clicks in onClick move the pager, and onPageSelected marks the matching tab selected
 * and clears the other.
 */
package com.talretec.oldandroid.activity;

import android.app.Fragment;
import android.app.FragmentManager;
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
import com.talretec.oldandroid.fragment.FileBrowserFragment;
import com.talretec.oldandroid.fragment.VideoBucketFragment;

public class VideoFinderActivity extends EventActivity implements ViewPager.OnPageChangeListener {


    private ViewPager pager;

    private TextView tab1;
    private TextView tab2;

    /**
     * FragmentPagerAdapter calls getItem only for a position whose fragment the FragmentManager
     * does not already hold, so each page is built once and then reused.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment=null;
            switch (position) {
                case 0:
                    fragment = new FileBrowserFragment();
                    break;

                case 1:
                    fragment = new VideoBucketFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must agree with the positions getItem(int) above can build.
            return 2;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Each tab's state is changed only when it differs, and positions other than 0 and 1
        // change nothing.
        switch (position) {
            case 0:
                if (tab2.isSelected()){
                    tab2.setSelected(false);
                }
                if (!tab1.isSelected()) {
                    tab1.setSelected(true);
                }
                break;
            case 1:
                if (!tab2.isSelected()){
                    tab2.setSelected(true);
                }
                if (tab1.isSelected()) {
                    tab1.setSelected(false);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_finder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The title is cleared so that the tab strip is not shown next to a title.
        toolbar.setTitle("");
        // Inflated with the toolbar as parent but not attached, then given centered
        // Toolbar.LayoutParams and added by hand, which centers the two tabs in the toolbar.
        View tabView = getLayoutInflater().inflate(R.layout.tabs_choose_pic, toolbar, false);
        tab1 = (TextView) tabView.findViewById(R.id.tab1);
        tab1.setOnClickListener(this);
        tab2 = (TextView) tabView.findViewById(R.id.tab2);
        // tab2's label is set in code here, while tab1 keeps the text from the layout.
        tab2.setText("视频库");
        tab2.setOnClickListener(this);


        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        tabView.setLayoutParams(lp);
        toolbar.addView(tabView);

        setToolbar(toolbar);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TabPagerAdapter(getFragmentManager()));
        pager.addOnPageChangeListener(this);
        // Item 0 is already current on a new pager, so this call triggers no onPageSelected.
        pager.setCurrentItem(0);
        // tab1 is selected directly here rather than through onPageSelected(int).
        tab1.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tab1:
                // The guard skips calls for the page already shown; a real page change reaches
                // onPageSelected, which updates the tab highlight.
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0);
                }
                break;
            case R.id.tab2:
                if (pager.getCurrentItem() != 1) {
                    pager.setCurrentItem(1);
                }
                break;

        }

    }
}
