/*
 * Lists the device's image albums so the user can pick one to choose pictures from. loadAlbums
 * fills the static albums and albumThumbnails maps on a background thread, while setLoadingVisible
 * swaps a progress view in for the list. The adapter then builds rows from those maps, with an
 * extra first row for all pictures. A row click opens ChoosePictureActivity for that bucket, or
 * with a null bucket id for the first row. A successful result is passed straight back as the host
 * activity's result before the host finishes. The maps are static, so all instances share them,
 * and onDestroy empties them.
 */
package com.talretec.oldandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.ChooseContentActivity;
import com.talretec.oldandroid.activity.ChoosePictureActivity;
import com.talretec.oldandroid.photo.AlbumBucket;
import com.talretec.oldandroid.photo.AlbumHelper;
import com.talretec.oldandroid.photo.ImageInfo;

import java.util.HashMap;

public class PhotoBucketFragment extends BaseFragment implements AdapterView.OnItemClickListener {
  /**
   * Keyed by bucket id. The adapter and the click handler both map rows through the order of
   * keySet().toArray(), so the map must not change between drawing a row and handling a click on
   * it.
   */
  public static HashMap<String, AlbumBucket> albums = new HashMap<String, AlbumBucket>();
  /**
   * Maps an image id to its thumbnail file path, read when each row is drawn.
   */
  public static HashMap<String, String> albumThumbnails = new HashMap<String, String>();

  private View loadingView;
  private ListView listView;
  private BucketAdapter adapter;

  private void loadAlbums() {
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        AlbumHelper albumHelper = new AlbumHelper(getActivity());
        // Runs off the main thread and replaces both static references with the helper's results
        // rather than filling the existing maps.
        albums = albumHelper.loadImageBuckets();
        albumThumbnails = albumHelper.getImageThumbnails();

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        // The screen may have been left while the albums loaded.
        if (!isAdded()) {
          return;
        }
        adapter.notifyDataSetChanged();
        setLoadingVisible(false);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before the background work, so the progress view is up while
        // albums load.
        setLoadingVisible(true);
      }
    }.execute();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void setLoadingVisible(final boolean visible) {
    // ViewPropertyAnimator is used only on API 13 and up; older devices just toggle visibility.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      // Visibility is set both at the start and when the fade ends, so each view finishes in its
      // target state while alpha animates in between.
      listView.setVisibility(visible ? View.GONE : View.VISIBLE);
      listView.animate()
      .setDuration(shortAnimTime)
      .alpha(visible ? 0 : 1)
      .setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          listView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
      });

      loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
      loadingView.animate()
      .setDuration(shortAnimTime)
      .alpha(visible ? 1 : 0)
      .setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
      });
    } else {
      loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
      listView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Code 1 is the ChoosePictureActivity request from onItemClick; its OK result is handed
      // unchanged to whoever started the host activity.
      case 1:
        if (resultCode == getActivity().RESULT_OK) {
          getActivity().setResult(getActivity().RESULT_OK, data);
          getActivity().finish();
        }
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_photo_bucket, container, false);

    loadingView = view.findViewById(R.id.loading_progress);

    listView = (ListView) view.findViewById(R.id.listview);

    adapter = new BucketAdapter();

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    loadAlbums();

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    
    // Because the maps are static, clearing them here also empties them for any other instance.
    albums.clear();
    albumThumbnails.clear();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Position 0 is the "all pictures" entry; the buckets follow it.
    String albumBucketId;
    if (position == 0) {
      albumBucketId = null;
    } else {
      // For example, with three buckets the list has four rows, and position 2 maps to keys[1],
      // the second bucket.
      albumBucketId = (String) albums.keySet().toArray()[position - 1];
    }

    Intent intent = new Intent(getActivity(), ChoosePictureActivity.class);
    intent.putExtra("album_bucket_id", albumBucketId);
    // The host must be a ChooseContentActivity, because the cast supplies the picture limit passed
    // on.
    intent.putExtra("max_picture_count", (((ChooseContentActivity) getActivity()).getMaxPictureCount()));
    startActivityForResult(intent, 1);
  }

  class BucketAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // An empty map gives no rows at all, not even the all-pictures row, because that row needs a
      // bucket to take its thumbnail from.
      return albums.size() == 0 ? 0 : albums.size() + 1;
    }

    @Override
    public Object getItem(int i) {
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_photo_bucket, parent, false);

        holder.thumbnail = (ImageView) convertView.findViewById(R.id.image);
        holder.titleView = (TextView) convertView.findViewById(R.id.title);
        holder.descView = (TextView) convertView.findViewById(R.id.desc);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      Object[] keys = albums.keySet().toArray();
      String thumbnailPath;
      String title;
      String desc;
      if (position == 0) {
        title = getString(R.string.all_pics);
        desc = "";
        // The all-pictures row uses the first image of the first bucket in key order as its
        // thumbnail. get(0) is also used for every other bucket, so each bucket is expected to
        // hold at least one image.
        AlbumBucket album = albums.get(keys[0]);
        ImageInfo image = album.getImages().get(0);
        thumbnailPath = albumThumbnails.get(image.getId());
      } else {
        AlbumBucket album = albums.get(keys[position - 1]);
        ImageInfo image = album.getImages().get(0);
        thumbnailPath = albumThumbnails.get(image.getId());
        title = album.getName();
        // The description is the bucket's image count followed by the sheet string resource.
        desc = album.getImages().size() + getString(R.string.sheet);
      }

      // The thumbnail is decoded as a square sized to the image view's layout width.
      int thumbnailSize = holder.thumbnail.getLayoutParams().width;
      // Thumbnail paths are local files, so the file scheme is prefixed for the image loader.
      ImageLoader.getInstance().displayImage("file://" + thumbnailPath, holder.thumbnail,
          new ImageSize(thumbnailSize, thumbnailSize));
      holder.titleView.setText(title);
      holder.descView.setText(desc);
      return convertView;
    }

    private class ViewHolder {
      ImageView thumbnail;
      TextView titleView;
      TextView descView;
    }
  }
}
