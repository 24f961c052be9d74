/*
 * Lists the user's collected items page by page, with pull-to-refresh, scroll-triggered loading
 * and a context-menu entry to cancel a collection. Every load goes through loadCollections. A
 * refresh passes timeline 0 and clears items on success, while a next-page load passes the ctime
 * of the last item. Three footer views are added once, and showFooter keeps at most one of them
 * visible. Any visible footer blocks further scroll loads, so the loading, retry and no-more
 * footers double as the paging state.
 */
package com.talretec.oldandroid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.ProductDetailActivity;
import com.talretec.oldandroid.adapter.CollectionAdapter;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.CollectionItemBean;
import com.talretec.oldandroid.bean.CollectionListBean;
import com.talretec.oldandroid.bean.EditCollectionBean;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CollectionFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private View loadingFooter;
    private View noMoreFooter;
    private View retryFooter;

    private CollectionAdapter adapter;
    /**
     * Shared backing list: the adapter is built on it, loads append to it and cancelCollection
     * removes from it, each followed by notifyDataSetChanged.
     */
    private ArrayList<CollectionItemBean> items = new ArrayList<CollectionItemBean>();
    private SwipeRefreshLayout refreshLayout;

    public static CollectionFragment newInstance() {
        CollectionFragment fragment = new CollectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // onContextItemSelected matches group 4, id 1. DownloadedFragment uses group 2, so
                // the group keeps the two fragments' entries apart.
                menu.add(4, 1, 1, "取消收藏");
            }
        });

        loadingFooter = inflater.inflate(R.layout.feedlist_foot_loading, listView, false);
        noMoreFooter = inflater.inflate(R.layout.feedlist_foot_no_more, listView, false);
        retryFooter = inflater.inflate(R.layout.feedlist_foot_retry, listView, false);
        retryFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the next-page load from the same last ctime, with the loading
                // footer shown while it runs.
                showFooter(loadingFooter);
                loadCollections(false, getLastCtime());
            }
        });

        listView.setFooterDividersEnabled(false);
        // Footers are added before setAdapter and all start hidden. After that they stay in the
        // list and are only toggled between GONE and VISIBLE.
        listView.addFooterView(loadingFooter);
        listView.addFooterView(noMoreFooter);
        listView.addFooterView(retryFooter);

        showFooter(null);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        adapter = new CollectionAdapter(getActivity(), items);
        listView.setAdapter(adapter);


        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refersh_container);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCollections(true, 0);
            }
        });

        // Posted so the spinner is turned on after the view is laid out, while the initial load
        // below starts at once.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        loadCollections(true, 0);

        return view;
    }


    /**
     * Hides all three footers, then shows targetView if one is given. Passing null leaves none
     * visible, which is the state that lets onScroll start a load.
     */
    private void showFooter(View targetView) {
        loadingFooter.setVisibility(View.GONE);
        noMoreFooter.setVisibility(View.GONE);
        retryFooter.setVisibility(View.GONE);

        if (targetView != null) {
            targetView.setVisibility(View.VISIBLE);
        }
    }


    private void cancelCollection(CollectionItemBean itemBean) {
        if (getActivity() == null) return;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("clt_id", itemBean.clt_id);
        String url = UrlUtils.buildUrl(ApiEndpoints.collectionDeleteUrl(), params);
        // The listener adds no callbacks of its own. The item is removed locally right after the
        // request is queued, not when a response arrives.
        ApiRequest<EditCollectionBean> request = new ApiRequest(url, EditCollectionBean.class, new ApiListener<EditCollectionBean>(getActivity()) {
        });

        RequestManager.getInstance(getActivity()).addRequest(request, getRequestTag());
        items.remove(itemBean);
        adapter.notifyDataSetChanged();
    }

    /**
     * refresh decides whether items is cleared on success, whether the spinner is stopped, and
     * whether a failure shows the retry footer. timeline is the server cursor, 0 for the first
     * page.
     */
    private void loadCollections(final boolean refresh, int timeline) {
        HashMap<String, String> params = new HashMap<String, String>();

        String collectionListUrl = ApiEndpoints.collectionListUrl();
        params.put("timeline", String.valueOf(timeline));
        String url = UrlUtils.buildUrl(collectionListUrl, params);
        ApiRequest<CollectionListBean> request = new ApiRequest(url, CollectionListBean.class, new ApiListener<CollectionListBean>(getActivity()) {
            @Override
            public void onStart() {
                if (refresh) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            protected void onError(int errorType, String error) {
                super.onError(errorType, error);
                // Only a paging failure shows retry; a failed refresh leaves items and footers as
                // they were.
                if(!refresh){
                    showFooter(retryFooter);
                }
            }

            @Override
            protected void onSuccess(String url, CollectionListBean response) {
                if (refresh) {
                    items.clear();
                }

                if (response != null && response.list != null) {
                    items.addAll(response.list);
                }
                // A full page means more may follow. With pagesize 20, a reply of 20 hides every
                // footer so scrolling can load again. A reply of 7, or a null list, shows the
                // no-more footer, which then blocks further scroll loads.
                if (response != null && response.list != null && response.list.size() == response.pagesize) {
                    showFooter(null);
                } else {
                    showFooter(noMoreFooter);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onServerError(String url, ErrorMsg error) {
                super.onServerError(url, error);
                if(!refresh){
                    showFooter(retryFooter);
                }
            }
        });
        RequestManager.getInstance(getActivity()).addRequest(request, getRequestTag());

    }


    private int countVisibleFooters() {
        int count = 0;
        if (loadingFooter.getVisibility() == View.VISIBLE) {
            count++;
        }
        if (noMoreFooter.getVisibility() == View.VISIBLE) {
            count++;
        }
        if (retryFooter.getVisibility() == View.VISIBLE) {
            count++;
        }
        return count;
    }

    private int getLastCtime() {
        // The last item's ctime marks where the next page starts. An empty list gives 0, the same
        // value a refresh uses.
        return items.isEmpty() ? 0 : items.get(items.size() - 1).ctime;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Footer rows come after the items, so tapping one gives a position past the end of the
        // list, and the caught exception turns that tap into a no-op.
        try {
            CollectionItemBean itemBean = items.get(position);
            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
            intent.putExtra("pid",itemBean.pid);
            startActivity(intent);
        } catch (IndexOutOfBoundsException e) {
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page shortly before the end when no footer is showing
        if (firstVisibleItem + visibleItemCount == totalItemCount - 3 && countVisibleFooters() == 0) {
            // Example: with totalItemCount 23, the check fires when first is 15 and 5 rows show,
            // since 15 + 5 equals 23 - 3. Showing the loading footer first makes
            // countVisibleFooters nonzero, so later scroll events skip until the result changes
            // the footer.
            showFooter(loadingFooter);
            loadCollections(false, getLastCtime());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Matches the entry added in the context menu listener. With no header rows, info.position
        // indexes the adapter built on items.
        if (item.getGroupId() == 4 && item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            CollectionItemBean itemBean = (CollectionItemBean) adapter.getItem(info.position);
            cancelCollection(itemBean);
            return true;
        }
        return super.onContextItemSelected(item);
    }


}
