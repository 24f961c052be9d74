/*
 * Shows a paged list of feed items chosen by category, tag id or tag name, as set by the factory
 * methods through fragment arguments. loadFeed requests one page with a timeline value: 0 for a
 * fresh load, the pub_time of the last item to load the next page, or a picked date in seconds. A
 * refresh replaces feedItems, while a next-page load appends to it. Three footer views show
 * loading, no more items or retry, and at most one is visible at a time. Scrolling to the end of
 * the items while no footer shows starts the next page.
 */
package com.talretec.oldandroid.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.ProductDetailActivity;
import com.talretec.oldandroid.adapter.FeedListAdapter;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.bean.FeedListBean;
import com.talretec.oldandroid.bean.FeedListItemBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.UrlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FeedListFragment extends BaseFragment implements
        DatePickerDialog.OnDateSetListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private FeedListAdapter feedAdapter;
    private ArrayList<FeedListItemBean> feedItems = new ArrayList<FeedListItemBean>();

    private View loadingFooter;
    private View noMoreFooter;
    private View retryFooter;

    /**
     * Any other value, including 0 when no arguments were set, falls through to the category query
     * in loadFeed.
     */
    private int listType; // 1-某个分类, 2-某个标签, 3-某个标签名
    private int categoryId; // 分类id
    private int tagId;
    private String tagName;
    private String title;

    /**
     * 按分类
     */
    public static FeedListFragment newInstanceByCategory(int cid) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putInt("cid", cid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 按分类, 并设置标题
     */
    public static FeedListFragment newInstanceByCategoryTitle(int cid, String title) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 1);
        args.putInt("cid", cid);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public static FeedListFragment newInstanceByTagId(int tagId) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        args.putInt("tagid", tagId);
        fragment.setArguments(args);
        return fragment;
    }

    public static FeedListFragment newInstanceByTagName(String tagName) {
        FeedListFragment fragment = new FeedListFragment();
        Bundle args = new Bundle();
        args.putInt("type", 3);
        args.putString("tagName", tagName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the factory arguments into fields; keys that were not set read as 0 or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args!=null) {
            listType = args.getInt("type");
            categoryId = args.getInt("cid");
            tagId = args.getInt("tagid");
            tagName = args.getString("tagName");
            title = args.getString("title");
        }
        if (!TextUtils.isEmpty(title)) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Hides all three footers and then shows the given one; null leaves all hidden, which also
     * allows onScroll to load the next page.
     */
    private void showFooter(View view) {
        loadingFooter.setVisibility(View.GONE);
        noMoreFooter.setVisibility(View.GONE);
        retryFooter.setVisibility(View.GONE);
        if (view!=null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The next-page cursor is the pub_time of the last loaded item, or 0 when nothing is loaded
     * yet.
     */
    private int lastPubTime() {
        return feedItems.isEmpty() ? 0 : feedItems.get(feedItems.size() - 1).pub_time;
    }

    /**
     * Counts the footers now shown; onScroll loads only when this is 0, so a load, a no-more state
     * or a retry prompt blocks repeat requests.
     */
    private int visibleFooterCount() {
        int visibleCount = 0;
        if (loadingFooter.getVisibility()==View.VISIBLE) {
            visibleCount++;
        }
        if (noMoreFooter.getVisibility()==View.VISIBLE) {
            visibleCount++;
        }
        if (retryFooter.getVisibility()==View.VISIBLE) {
            visibleCount++;
        }
        return visibleCount;
    }

    /**
     * refresh true replaces the list and stops the swipe spinner; false appends and shows the
     * retry footer on failure.
     */
    private void loadFeed(final boolean refresh, int timeline) {
        HashMap<String, String> params = new HashMap<String, String>();
        String url;
        if (this.listType==2) { // 按标签
            params.put("tagid", String.valueOf(this.tagId));
            url = ApiEndpoints.tagContentUrl();
        } else if (this.listType==3) { // 按标签名
            params.put("tag_name", this.tagName);
            url = ApiEndpoints.tagNameContentUrl();
        } else { // 按分类
            params.put("cid", String.valueOf(this.categoryId));
            url = ApiEndpoints.homeContentUrl();
        }
        // Added for every list type; the URL is then built from the base endpoint and all
        // parameters.
        params.put("timeline", String.valueOf(timeline));
        url = UrlUtils.buildUrl(url, params);

        ApiRequest<FeedListBean> request = new ApiRequest<FeedListBean>(
                url, FeedListBean.class, new ApiListener<FeedListBean>(getActivity()) {

            @Override
            public void onStart() {
                // Only refresh loads showed the spinner, so only they turn it off.
                if (refresh) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            protected void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                // A failed refresh gets no footer; a failed next-page load shows retry, whose
                // click loads again from lastPubTime.
                if (!refresh) {
                    showFooter(retryFooter);
                }
            }

            @Override
            protected void onServerError(String url, ErrorMsg errorMsg) {
                super.onServerError(url, errorMsg);
                if (!refresh) {
                    showFooter(retryFooter);
                }
            }

            @Override
            protected void onSuccess(String url, FeedListBean feedListBean) {
                if (refresh) {
                    feedItems.clear();
                }
                if (feedListBean!=null && feedListBean.list!=null) {
                    feedItems.addAll(feedListBean.list);
                }
                // A full page means more may follow, so footers are hidden and scrolling can load
                // again; e.g. with pagesize 20, 20 items hide the footers and 12 items show the
                // no-more footer.
                if (feedListBean!=null && feedListBean.list!=null && feedListBean.list.size()==feedListBean.pagesize) {
                    showFooter(null);
                } else {
                    showFooter(noMoreFooter);
                }
                feedAdapter.notifyDataSetChanged();
            }
        });
        // The request carries the fragment's request tag.
        RequestManager.getInstance(getActivity()).addRequest(request, this.getRequestTag());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.date_tv:
                showDatePicker();
                break;

            default:
                break;
        }
    }

    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle("选择日期");
        datePickerDialog.show();
    }

    /**
     * Loads the list from the picked day, scrolled to the top.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Uses 16:00:00 local time on the chosen day; month is zero-based, as both DatePicker and
        // Calendar use it.
        calendar.set(year, month, dayOfMonth, 16, 0, 0);
        // Converted from milliseconds to whole seconds, the unit used for the timeline parameter.
        int timestamp = (int)(calendar.getTimeInMillis()/1000);

        Log.d("time", String.valueOf(timestamp) + ", " + calendar.getTimeZone().toString());

        refreshLayout.setRefreshing(true);
        listView.setSelection(0);
        loadFeed(true, timestamp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedlist, parent, false);

        view.findViewById(R.id.date_tv).setOnClickListener(this);
        listView = (ListView)view.findViewById(R.id.listview);

        // The footers are inflated with the list as parent for layout parameters but not attached;
        // addFooterView attaches them below.
        loadingFooter = inflater.inflate(R.layout.feedlist_foot_loading, listView, false);
        noMoreFooter = inflater.inflate(R.layout.feedlist_foot_no_more, listView, false);
        retryFooter = inflater.inflate(R.layout.feedlist_foot_retry, listView, false);
        retryFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFooter(loadingFooter);
                loadFeed(false, lastPubTime());
            }
        });
        // All three footers stay in the list and are switched only by visibility, so
        // totalItemCount in onScroll always counts them.
        listView.setFooterDividersEnabled(false);
        listView.addFooterView(loadingFooter);
        listView.addFooterView(noMoreFooter);
        listView.addFooterView(retryFooter);

        showFooter(null);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        feedAdapter = new FeedListAdapter(getActivity(), feedItems);
        listView.setAdapter(feedAdapter);

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refersh_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeed(true, 0);
            }
        });

        // Setting the spinner is posted so it runs after the layout is attached; the first load is
        // sent right away with timeline 0.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        loadFeed(true, 0);

        return view;
    }

    /**
     * Footer rows have positions past the end of feedItems, so their clicks land in the ignored
     * IndexOutOfBoundsException.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            FeedListItemBean item = feedItems.get(position);
            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
            intent.putExtra("pid", item.id);
            startActivity(intent);
        } catch (IndexOutOfBoundsException e) {

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * totalItemCount includes the three footers, so totalItemCount-3 is the feed item count; e.g.
     * 20 items give 23, and loading starts when firstVisibleItem+visibleItemCount reaches exactly
     * 20 with no footer showing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem+visibleItemCount==totalItemCount-3 && visibleFooterCount()==0) {
            showFooter(loadingFooter);
            loadFeed(false, lastPubTime());
        }
    }

}
