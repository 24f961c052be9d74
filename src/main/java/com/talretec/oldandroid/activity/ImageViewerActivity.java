/*
 * Shows a list of image paths in a swipeable pager with a dot indicator, starting at a chosen
 * position. The inner adapter builds each page. Remote paths go to an HttpImageView fed by
 * RequestManager's image loader. Other paths are loaded from the file system with Universal Image
 * Loader into an ImageView made zoomable by PhotoViewAttacher. Tapping a local image toggles the
 * toolbar, which starts hidden and closes the activity from its back icon.
 */
package com.talretec.oldandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.util.DownloadLinkChecker;
import com.talretec.oldandroid.view.HttpImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class ImageViewerActivity extends EventActivity
        implements ViewPager.OnPageChangeListener, PhotoViewAttacher.OnViewTapListener {

    private List<String> imagePaths;
    private int startPosition;

    private ViewPager viewPager;
    private Toolbar toolbar;

    /**
     * The list travels as a serializable extra under "image_paths" and the start index under
     * "current_position"; onCreate reads both keys.
     */
    public static void start(Context context, ArrayList<String> imagePaths, int startPosition) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("image_paths", imagePaths);
        intent.putExtra("current_position", startPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.holo_dark_ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A missing list becomes empty, so the pager shows no pages; a missing position defaults
        // to 0.
        imagePaths = (List<String>) getIntent().getSerializableExtra("image_paths");
        if (imagePaths == null) {
            imagePaths = new ArrayList<String>();
        }
        startPosition = getIntent().getIntExtra("current_position", 0);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new ImagePagerAdapter());

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // Set after the adapter is attached, so the pager has pages to move to.
        viewPager.setCurrentItem(startPosition);
    }

    class ImagePagerAdapter extends PagerAdapter {

        /**
         * Local images skip the memory cache, decode as RGB_565 with exact scaling, honour EXIF
         * orientation and fade in over 300 ms.
         */
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(false).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            String imagePath = imagePaths.get(position);
            View itemView = null;
            // remote images are loaded over the network, others from local files
            if (DownloadLinkChecker.isRemote(imagePath)) {
                itemView = createRemoteItem(container, imagePath);
            } else {
                itemView = createLocalItem(container, imagePath);
            }
            // The view is added to the container before being returned; destroyItem later removes
            // the same object.
            container.addView(itemView);
            return itemView;
        }

        public View createLocalItem(final ViewGroup container, final String imagePath) {
            View itemView = getLayoutInflater().inflate(R.layout.image_viewer_item, container, false);

            final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageview);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            // Attached before loading so that tap and zoom handling is in place. The callbacks
            // below call update once a drawable is set or the load fails, so the zoom bounds match
            // the new image.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            attacher.setOnViewTapListener(ImageViewerActivity.this);
            ImageLoader.getInstance().displayImage("file://" + imagePath, imageView, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    attacher.update();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                    attacher.update();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A cancelled load only hides the spinner; the attacher is not refreshed.
                    progressBar.setVisibility(View.GONE);
                }
            });

            return itemView;
        }

        /**
         * Uses a separate layout whose HttpImageView loads the URL itself; no PhotoViewAttacher or
         * tap listener is set up here.
         */
        public View createRemoteItem(final ViewGroup container, final String imagePath) {
            View itemView = getLayoutInflater().inflate(R.layout.image_viewer_item1, container, false);

            HttpImageView imageView = (HttpImageView) itemView.findViewById(R.id.imageview);
            imageView.load(imagePath, RequestManager.getInstance(ImageViewerActivity.this).getImageLoader());

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    /**
     * The page-change callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Each tap flips the toolbar between visible and gone.
     */
    @Override
    public void onViewTap(View view, float x, float y) {
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }
}
