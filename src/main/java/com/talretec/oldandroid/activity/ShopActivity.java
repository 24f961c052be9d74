/*
 * Shows the server's shop list in a ListView. The activity's items field is shared by three
 * readers and one writer: the load callback replaces it and notifies the adapter, ShopAdapter
 * reads the row count and row data from it, and the click handler reads the tapped item's link by
 * position. The click handler passes that link to WebActivity as the "url" extra. The list starts
 * empty, so no rows appear until the request succeeds.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.ShopListBean;
import com.talretec.oldandroid.bean.ShopListItemBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.view.HttpImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shop list. A tap opens the item's link in WebActivity.
 */
public class ShopActivity extends EventActivity {

    private ShopAdapter adapter;
    /**
     * Starts empty so getCount returns 0 before the load finishes, and on success it is replaced
     * as a whole rather than changed.
     */
    private List<ShopListItemBean> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);

        ListView listView = (ListView) findViewById(R.id.shop_list);
        adapter = new ShopAdapter();
        listView.setAdapter(adapter);
        // position indexes items directly, which holds because the adapter's rows are the same
        // list in the same order.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ShopActivity.this, WebActivity.class);
                intent.putExtra("url", items.get(position).link);
                startActivity(intent);
            }
        });
        // Called after the adapter is attached, so the notify in the success callback reaches the
        // ListView.
        loadShopList();
    }

    private void loadShopList() {
        ApiRequest<ShopListBean> req = new ApiRequest<>(ApiEndpoints.shopListUrl(), ShopListBean.class,
                new ApiListener<ShopListBean>(this) {
            @Override
            protected void onSuccess(String url, ShopListBean response) {
                // A null response or a null list becomes an empty list, so getCount never calls
                // size on null.
                items = response != null && response.list != null ? response.list : new ArrayList<ShopListItemBean>();
                // Required because the adapter reads the outer field; without it the ListView
                // keeps its old row count while items has already changed.
                adapter.notifyDataSetChanged();
            }
        });
        RequestManager.getInstance(this).addRequest(req, getRequestTag());
    }

    /**
     * A non-static inner class, so every call reads the activity's current items field, and each
     * item's id is simply its position.
     */
    class ShopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // A recycled row is reused as it is, and every view below is set again for the current
            // position, so no earlier item's data remains.
            if (itemView == null) {
                itemView = LayoutInflater.from(ShopActivity.this).inflate(R.layout.listitem_shop, parent, false);
            }
            // The cover is loaded through RequestManager's shared image loader, and the price is
            // formatted with the shop_price string resource.
            ShopListItemBean item = items.get(position);
            ((HttpImageView) itemView.findViewById(R.id.shop_cover)).setImageUrl(item.cover,
                    RequestManager.getInstance(ShopActivity.this).getImageLoader());
            ((TextView) itemView.findViewById(R.id.shop_desc)).setText(item.desc);
            ((TextView) itemView.findViewById(R.id.shop_price)).setText(getString(R.string.shop_price, item.price));
            ((TextView) itemView.findViewById(R.id.shop_source)).setText(item.source);
            return itemView;
        }
    }
}
