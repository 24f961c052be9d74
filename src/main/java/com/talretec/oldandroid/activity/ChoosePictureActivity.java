/*
 * Lets the user pick up to a set number of images, either from one album or from all albums
 * merged, shown as a three-column grid of square thumbnails. onCreate reads the intent extras and
 * looks the album up in PhotoBucketFragment's static album map. It then resets every image's
 * selection index to 0 and builds the grid. Each tap toggles an image and renumbers the others, so
 * every label shows its pick order. The done menu item returns the chosen images' full paths, in
 * pick order, as the "paths" result extra.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.fragment.PhotoBucketFragment;
import com.talretec.oldandroid.photo.AlbumBucket;
import com.talretec.oldandroid.photo.ImageInfo;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoosePictureActivity extends EventActivity implements AdapterView.OnItemClickListener {

    private PictureGridAdapter adapter;
    /**
     * Chosen images in the order they were picked; the image at list position i always carries
     * selected index i + 1, which onItemClick keeps true on both add and remove.
     */
    private List<ImageInfo> selectedPictures = new ArrayList<>();
    /**
     * Image id to thumbnail file path, assigned from PhotoBucketFragment.albumThumbnails in
     * onCreate; getView reads it, so it must be set before the grid is built.
     */
    private static HashMap<String, String> pathMap;
    private AlbumBucket currentAlbum;

    /**
     * Limit on selections, read from the "max_picture_count" extra with a default of 1.
     */
    private int maxPictureCount;
    public class PictureGridAdapter extends BaseAdapter {

        private List<ImageInfo> items;
        private LayoutInflater inflater;
        private int itemSize;

        public PictureGridAdapter(List<ImageInfo> items) {
            this.items = items;
            inflater = getLayoutInflater();
            // Cell side: screen width minus four album_horizontal_space gaps, split over three
            // columns; for example a 1080px screen with 12px spacing gives (1080 - 48) / 3 =
            // 344px.
            itemSize = (ScreenUtil.getScreenWidth(ChoosePictureActivity.this)
                    - getResources().getDimensionPixelSize(R.dimen.album_horizontal_space) * 2
                    - getResources().getDimensionPixelSize(R.dimen.album_horizontal_space) * 2) / 3;
        }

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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.griditem_album, parent, false);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.maskIndexLabel = (TextView) convertView.findViewById(R.id.mask_index_label);

                // The index label is stretched to the full cell so, when visible, it covers the
                // whole thumbnail as a mask.
                ViewGroup.LayoutParams layoutParams = holder.maskIndexLabel.getLayoutParams();
                layoutParams.width = itemSize;
                layoutParams.height = itemSize;
                holder.maskIndexLabel.setLayoutParams(layoutParams);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ImageInfo imageInfo = items.get(position);
            // 0 means not chosen; a positive value is the 1-based pick order drawn on the mask.
            int selectedIndex = imageInfo.getSelected();
            if (selectedIndex > 0) {
                holder.maskIndexLabel.setVisibility(View.VISIBLE);
                holder.maskIndexLabel.setText(String.valueOf(selectedIndex));
            } else {
                holder.maskIndexLabel.setVisibility(View.GONE);
            }
            // Loads the thumbnail path, not the full image path, decoded at the cell size.
            String path = pathMap.get(imageInfo.getId());
            ImageLoader.getInstance().displayImage("file://" + path, holder.photo, new ImageSize(itemSize, itemSize));
            // Reapplied on every bind, recycled views included, so each cell stays square; params
            // exist because the row was inflated with the parent and attachToRoot false.
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            lp.width = itemSize;
            lp.height = itemSize;


            convertView.setLayoutParams(lp);
            return convertView;
        }

        private class ViewHolder {
            ImageView photo;
            TextView maskIndexLabel;
        }
    }

    /**
     * Builds a new bucket holding the images of every album in the map's iteration order, so the
     * grid covers all albums.
     */
    void mergeAllAlbums(){
        currentAlbum = new AlbumBucket();
        for (Map.Entry<String, AlbumBucket> en: PhotoBucketFragment.albums.entrySet()) {
            AlbumBucket album = en.getValue();
            currentAlbum.getImages().addAll(album.getImages());
        }
    }
    void setupGrid() {
        GridView grid = (GridView) findViewById(R.id.gv_content);
        adapter = new PictureGridAdapter(currentAlbum.getImages());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_picture);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        maxPictureCount = getIntent().getIntExtra("max_picture_count", 1);
        String bucketId = getIntent().getStringExtra("album_bucket_id");
        // Without a bucket id all albums are merged; otherwise the id must be a key of
        // PhotoBucketFragment.albums.
        if(bucketId == null){
            mergeAllAlbums();
        } else {
            currentAlbum = PhotoBucketFragment.albums.get(bucketId);
        }


        // The ImageInfo objects live in a static map shared across screens, so earlier selection
        // marks are cleared before this picker uses them.
        for (ImageInfo imageInfo : currentAlbum.getImages()) {
            imageInfo.setSelected(0);
        }
        pathMap = PhotoBucketFragment.albumThumbnails;
        setupGrid();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the same list the adapter shows, so grid cell and image line up.
        ImageInfo info = currentAlbum.getImages().get(position);
        int selectedIndex = info.getSelected();
        // Deselect, then close the gap in numbering; e.g. picks A=1, B=2, C=3, tapping B sets B to
        // 0 and C from 3 to 2, while A stays 1.
        if (selectedIndex > 0) {
            info.setSelected(0);
            selectedPictures.remove(info);
            for (ImageInfo picked : selectedPictures) {
                if(picked.getSelected() > selectedIndex) {
                    picked.setSelected(picked.getSelected() - 1);
                }
            }
        } else {
            // Select by appending with the next index; at the limit a toast names the maximum and
            // nothing changes.
            if(selectedPictures.size() < maxPictureCount) {
                info.setSelected(selectedPictures.size() + 1);
                selectedPictures.add(info);
            } else {
                ToastUtils.show("最多选择" + maxPictureCount + "张图片");
            }
        }
        // Redraws all cells, since renumbering can change labels other than the tapped one.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.done) {
            // With nothing chosen, a toast is shown and the screen stays open.
            if (selectedPictures.size() == 0) {
                ToastUtils.toast(R.string.unchoose_picture);
            } else {
                // Uses each image's own path, not the thumbnail map, in pick order.
                ArrayList<String> paths = new ArrayList<>(selectedPictures.size());
                for (ImageInfo info : selectedPictures) {
                    paths.add(info.getPath());
                }

                Intent intent = new Intent();
                intent.putExtra("paths", paths);
                setResult(RESULT_OK, intent);
                finish();
            }
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
}
