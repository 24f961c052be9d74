/*
 * Shows the download directory path above a two-page ViewPager whose pages list running and
 * finished downloads, with tab titles drawn by a PagerTabStrip tinted with the primary color.
 */
package com.talretec.oldandroid.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.cache2.DownloadStorage;

public class DownloadFragment extends BaseFragment {
    private DownloadPagerAdapter pagerAdapter;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        TextView pathView = (TextView) view.findViewById(R.id.text_download_path);
        // The path text is set once, when the view is created.
        pathView.setText(DownloadStorage.getInstance().getDownloadPath());

        ViewPager viewpager = (ViewPager) view.findViewById(R.id.pager_download);
        // The page fragments go into this fragment's own child fragment manager.
        pagerAdapter = new DownloadPagerAdapter(getChildFragmentManager());
        viewpager.setAdapter(pagerAdapter);

        PagerTabStrip pagertab = (PagerTabStrip) view.findViewById(R.id.pagertab);
        pagertab.setTabIndicatorColorResource(R.color.colorPrimary);

        return view;
    }


    /**
     * Uses the v13 FragmentPagerAdapter because the pages are framework android.app fragments. It
     * calls getItem only when no fragment for that position already exists in the manager, so the
     * instances below are created once per position and then reused.
     */
    class DownloadPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the running-downloads page, and every other position falls to the
            // finished page, matching getPageTitle.
            if (position == 0) {
                return new DownloadingFragment();
            } else {
                return new DownloadedFragment();
            }
        }


        @Override
        public int getCount() {
            // The two pages match the position 0 and other-position branches in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "正在下载";
            } else {
                return "已完成";
            }
        }
    }


}
