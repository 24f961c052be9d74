/*
 * Builds a horizontally scrolling row of tabs, one per page of a ViewPager, and keeps it in step
 * with the pager in both directions. setViewPager moves the page listener to the new pager,
 * inflates one tab per adapter page using the ids from setCustomTabView, and marks the pager's
 * current page. A tap goes through the shared click listener to setCurrentItem, and every page
 * change, tapped or swiped, comes back through selectTab. setCustomTabView has to be called before
 * setViewPager, because inflation uses those ids.
 */
package com.talretec.oldandroid.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page title of a ViewPager in a horizontal strip. A tap selects its page, and the
 * selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The only child of the scroll view; a tab's child index is its page position, and both
     * listeners rely on that.
     */
    private final LinearLayout tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    /**
     * Also fires when a tap calls setCurrentItem, so tapped tabs are marked here too.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This works only while the strip holds nothing but tabs, added in page order.
            viewPager.setCurrentItem(tabStrip.indexOfChild(v));
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when there are too few tabs to scroll.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Rebuilds the tabs from the pager's current adapter; call again after the titles change.
     */
    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager keeps it from moving this strip after a swap.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageListener);
        // Clearing first makes child indices start again at 0 for the new adapter.
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tab.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
            tab.setOnClickListener(tabClickListener);
            tabStrip.addView(tab);
        }
        // The listener is not told about the page that is already current, so it is marked here.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        // getChildAt gives null for a position outside the strip, for example when the adapter is
        // empty.
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Centres the tab: with its left at 300, a width of 100 and a view width of 400, the
            // scroll goes to 300 - (400 - 100) / 2 = 150.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }
}
