/*
 * Fetches one product's details by pid, then builds the cover, a strip of capture thumbnails, tag
 * views and the text fields from the response. The coverUrl chosen while the strip is built is
 * kept in a field and later stored on the download task. Download first sends a buy request. Only
 * a successful buy adds the DownloadTask, with the secret key from the response, and an
 * out-of-coins error gets its own toast.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.bean.BuyBean;
import com.talretec.oldandroid.bean.EditCollectionBean;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.bean.ProductDetailBean;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.photo.UrlUtils;
import com.talretec.oldandroid.util.DateFormatter;
import com.talretec.oldandroid.util.DurationFormat;
import com.talretec.oldandroid.util.FileSizeFormatter;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.view.HttpImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows one product ("pid" extra). Collect adds it to the collection; download buys it and adds a
 * paused DownloadTask for its netdisk link.
 */
public class ProductDetailActivity extends EventActivity {

    private int pid;
    private ProductDetailBean product;
    private String coverUrl;
    private View progressView, contentView;

    /**
     * pid is put into the url built by UrlUtils.buildUrl rather than passed as a parameter map.
     * The content view stays hidden until showDetail makes it visible.
     */
    private void loadDetail() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", String.valueOf(pid));
        String url = UrlUtils.buildUrl(ApiEndpoints.productDetailUrl(), params);
        ApiRequest<ProductDetailBean> request = new ApiRequest<>(url, ProductDetailBean.class,
                new ApiListener<ProductDetailBean>(this) {
            @Override
            public void onStart() {
                super.onStart();
                progressView.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(String url, ProductDetailBean response) {
                showDetail(response);
            }
        });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }

    /**
     * product is set here and read by addDownloadTask after a purchase.
     */
    private void showDetail(ProductDetailBean detail) {
        product = detail;
        ImageLoader imageLoader = RequestManager.getInstance(this).getImageLoader();

        // The capture flagged as cover, else the first one.
        final ArrayList<String> captureUrls = new ArrayList<>();
        ViewGroup capturesView = (ViewGroup) findViewById(R.id.product_detail_captures);
        if (detail.captures != null) {
            for (int i = 0; i < detail.captures.size(); i++) {
                ProductDetailBean.Capture capture = detail.captures.get(i);
                captureUrls.add(capture.url);
                // For example, with captures A, B (flagged) and C: A sets coverUrl because it is
                // null, B replaces it, and C leaves it, so B is the cover.
                if (coverUrl == null || capture.is_cover == ProductDetailBean.Capture.FLAG_COVER) {
                    coverUrl = capture.url;
                }
                HttpImageView imageView = (HttpImageView) getLayoutInflater().inflate(
                        R.layout.product_detail_capture_item, capturesView, false);
                imageView.setImageUrl(capture.url, imageLoader);
                // A final copy of i is needed because the anonymous listener can only capture
                // final values.
                final int position = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageViewerActivity.start(ProductDetailActivity.this, captureUrls, position);
                    }
                });
                capturesView.addView(imageView);
            }
        }
        ((HttpImageView) findViewById(R.id.product_detail_cover)).setImageUrl(coverUrl, imageLoader);

        ViewGroup tagsView = (ViewGroup) findViewById(R.id.product_detail_tags);
        if (detail.tags != null) {
            for (final ProductDetailBean.Tag tag : detail.tags) {
                TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.feedlist_tag, tagsView, false);
                tagView.setText(tag.name);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ProductDetailActivity.this, TagFeedListActivity.class);
                        intent.putExtra("tag_id", tag.id);
                        intent.putExtra("tag_name", tag.name);
                        startActivity(intent);
                    }
                });
                tagsView.addView(tagView);
            }
        }

        ((TextView) findViewById(R.id.product_detail_nickname)).setText(detail.nickname);
        ((TextView) findViewById(R.id.product_detail_pub_time)).setText(getString(
                R.string.product_detail_pub_time, DateFormatter.format(new Date(detail.pub_time * 1000L))));
        ((TextView) findViewById(R.id.product_detail_duration)).setText(getString(
                R.string.product_detail_duration, DurationFormat.formatDuration(detail.duration)));
        ((TextView) findViewById(R.id.product_detail_filesize)).setText(getString(
                R.string.product_detail_filesize, FileSizeFormatter.format(detail.filesize)));
        ((TextView) findViewById(R.id.product_detail_price)).setText(getString(
                R.string.product_detail_price, detail.price));
        // The pub_time value above is in seconds. Multiplying by 1000L gives milliseconds in long
        // arithmetic, so the product does not overflow int. The content becomes visible only after
        // every field is filled.
        contentView.setVisibility(View.VISIBLE);
    }

    private void collect() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", String.valueOf(pid));
        String url = UrlUtils.buildUrl(ApiEndpoints.collectionAddUrl(), params);
        ApiRequest<EditCollectionBean> request = new ApiRequest<>(url, EditCollectionBean.class,
                new ApiListener<EditCollectionBean>(this) {
            @Override
            protected void onSuccess(String url, EditCollectionBean response) {
                ToastUtils.show(R.string.product_detail_collected);
            }
        });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }

    private void buy() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pid", String.valueOf(pid));
        // Here pid is sent in the params map, unlike the url built for loadDetail and collect.
        ApiRequest<BuyBean> request = new ApiRequest<>(ApiEndpoints.buyUrl(), params, BuyBean.class,
                new ApiListener<BuyBean>(this) {
            @Override
            protected void onSuccess(String url, BuyBean response) {
                addDownloadTask(response.secret_key);
            }

            @Override
            protected void onServerError(String url, ErrorMsg errorMsg) {
                // Only ERR_COINS_NOT_ENOUGH is handled here. Any other error, or a null errorMsg,
                // goes to the default ApiListener handling.
                if (errorMsg != null && errorMsg.getNo() == BuyBean.Error.ERR_COINS_NOT_ENOUGH) {
                    ToastUtils.show(R.string.product_detail_coins_not_enough);
                } else {
                    super.onServerError(url, errorMsg);
                }
            }
        });
        RequestManager.getInstance(this).addRequest(request, getRequestTag());
    }

    /**
     * A link already in the download list is not added twice; the toast shows either way.
     */
    private void addDownloadTask(String secretKey) {
        // The loaded product's share link is the key for the duplicate check, and the cover url
        // and total size come from what the detail screen loaded.
        UploadDbManager dbManager = UploadDbManager.getInstance(this);
        if (!dbManager.hasShareLink(product.baidu_link)) {
            DownloadTask task = new DownloadTask();
            task.setShare_link(product.baidu_link);
            task.setSecret_key(secretKey);
            task.setCover_url(coverUrl);
            task.setTotal_size(product.filesize);
            task.setFilename(product.filename);
            task.setState(2);
            dbManager.insertDownloadTask(task);
        }
        ToastUtils.show(R.string.product_detail_in_download_list);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.product_detail_collect:
                collect();
                break;
            case R.id.product_detail_download:
                buy();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        // A missing pid extra becomes 0 and is still requested.
        pid = getIntent().getIntExtra("pid", 0);
        progressView = findViewById(R.id.product_detail_progress);
        contentView = findViewById(R.id.product_detail_content);
        findViewById(R.id.product_detail_collect).setOnClickListener(this);
        findViewById(R.id.product_detail_download).setOnClickListener(this);
        loadDetail();
    }
}
