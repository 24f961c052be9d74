/*
 * Lets the user browse directories under external storage and pick up to maxCount .jpg or .png
 * pictures, numbered in the order they were tapped. A directory list with an up header sits beside
 * a thumbnail grid. loadDirectory rebuilds dirNames and pictures from currentDir and clears the
 * selection. Each PictureItem carries its own selection number, where 0 means unselected, and the
 * selected list keeps the chosen items in that order, so the grid badges and the returned paths
 * agree. The OK button returns absolute paths in selection order under "paths" and finishes the
 * activity.
 */
package com.talretec.oldandroid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.ChooseContentActivity;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示本地图片浏览器
 *
 */
public class PictureBucketFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Directory whose pictures are shown. It starts at the external storage root.
     */
    private File currentDir;
    /**
     * Absolute path of the starting directory. The up row won't climb above it.
     */
    private String rootPath;
    private TextView pathView;
    private ListView dirList;
    private GridView pictureGrid;

    private ArrayAdapter<String> dirAdapter;
    private PictureAdapter pictureAdapter;
    private ArrayList<String> dirNames = new ArrayList<String>();
    /**
     * Grid entries for the current directory. They are rebuilt on each load, so any selection
     * state they held is discarded.
     */
    private ArrayList<PictureItem> pictures = new ArrayList<PictureItem>();
    /**
     * Chosen items in tap order. The item at index i always carries order i + 1, and every other
     * entry in pictures carries 0.
     */
    private List<PictureItem> selected = new ArrayList<PictureItem>();
    /**
     * Read from the host in onCreate. The cast needs the fragment to be attached to a
     * ChooseContentActivity.
     */
    private int maxCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDir = Environment.getExternalStorageDirectory();
        rootPath = currentDir.getAbsolutePath();
        maxCount = ((ChooseContentActivity) getActivity()).getMaxPictureCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_bucket, container, false);

        view.findViewById(R.id.action_ok).setOnClickListener(this);
        pathView = (TextView) view.findViewById(R.id.current_path);
        dirList = (ListView) view.findViewById(R.id.list_sub_dirs);
        pictureGrid = (GridView) view.findViewById(R.id.gv_pics);

        View updir = inflater.inflate(R.layout.header_updir, dirList, false);
        dirList.addHeaderView(updir);
        // The adapter is built on dirNames itself, so loadDirectory refills that list in place.
        dirAdapter = new ArrayAdapter<String>(getActivity(), R.layout.folder_list_item, dirNames);
        dirList.setAdapter(dirAdapter);
        dirList.setOnItemClickListener(this);

        pictureAdapter = new PictureAdapter();
        pictureGrid.setAdapter(pictureAdapter);
        pictureGrid.setOnItemClickListener(this);

        loadDirectory();
        return view;
    }

    private void loadDirectory() {
        dirNames.clear();
        pictures.clear();
        // The selection is cleared on each load, so chosen pictures all lie in currentDir and
        // their paths can be built from it on OK.
        selected.clear();

        // Null when the directory can't be read, in which case both lists stay empty.
        File entries[] = currentDir.listFiles();
        if (entries != null) {
            // Entries keep listFiles order with no sorting, and hidden directories are included.
            for (File f : entries) {
                if (f.isDirectory()) {
                    dirNames.add(f.getName());
                } else {
                    String name = f.getName();
                    // Only lowercase suffixes match. For example, "IMG.JPG" is left out.
                    if (name.endsWith(".jpg") || name.endsWith(".png")) {
                        PictureItem p=new PictureItem();
                        p.setName(f.getName());
                        p.setOrder(0);
                        pictures.add(p);
                    }
                }
            }
        }

        pathView.setText(currentDir.getAbsolutePath());
        dirAdapter.notifyDataSetChanged();
        pictureAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.action_ok:
                // With nothing chosen, only a hint toast is shown and the screen stays open.
                if (selected.size() == 0) {
                    ToastUtils.showHint(R.string.unchoose_picture);
                } else {
                    // Paths follow the order of selected, which matches the numbers shown on the
                    // badges.
                    ArrayList<String> paths = new ArrayList<String>(selected.size());
                    for (PictureItem item : selected) {
                        paths.add(new File(currentDir, item.getName()).getAbsolutePath());
                    }

                    Intent data = new Intent();
                    // An ArrayList is Serializable, so this call stores it through putExtra's
                    // Serializable overload.
                    data.putExtra("paths", paths);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == pictureGrid) {
            PictureItem item = pictures.get(position);
            int order = item.getOrder();
            // Deselecting closes the gap in the numbering. With orders 1, 2 and 3, removing 2
            // turns the former 3 into 2.
            if (order > 0) {
                //取消选择
                item.setOrder(0);
                // PictureItem doesn't override equals, so remove matches by identity.
                selected.remove(item);
                //修改大于当前选项的序数
                for (PictureItem p : selected) {
                    if (p.getOrder() > order) {
                        p.setOrder(p.getOrder() - 1);
                    }
                }
            } else {
                // At maxCount the tap is refused with a toast. Otherwise the item is appended with
                // the next number, so the third pick gets 3.
                if (selected.size() < maxCount) {
                    item.setOrder(selected.size() + 1);
                    selected.add(item);
                } else {
                    ToastUtils.show("最多选择" + maxCount + "张图片");
                }
            }
            pictureAdapter.notifyDataSetChanged();
        } else if (parent == dirList) {
            if (position == 0) {
                //go parent dir
                if (currentDir.getAbsolutePath().equals(rootPath)) {
                    ToastUtils.show("已经在最上层目录");
                    return;
                }

                // Moves to the parent and reloads, which also drops the current selection.
                currentDir = currentDir.getParentFile();
                loadDirectory();
                return;
            }

            // Removes the header offset, so list position 1 maps to dirNames index 0.
            int index = position - dirList.getHeaderViewsCount();
            String dir = dirNames.get(index);
            currentDir = new File(currentDir, dir);
            loadDirectory();
        }
    }

    /**
     * One grid entry: a file name inside currentDir and its 1-based selection number, or 0 when
     * unselected.
     */
    class PictureItem{
        private String name;
        private int order;

        public String getName() {
            return name;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getOrder() {
            return order;
        }
    }

    /**
     * Thumbnail grid adapter over pictures. It draws each file's image and, for selected items,
     * its number badge.
     */
    public class PictureAdapter extends BaseAdapter {

        /**
         * Square cell edge: screen width minus the directory list width and three horizontal
         * spaces, split over two columns. For example, (1080 - 300 - 30) / 2 = 375.
         */
        private int thumbSize = (ScreenUtil.getScreenWidth(getActivity()) - getResources()
                .getDimensionPixelSize(R.dimen.left_dir_list_width)
                - getResources().getDimensionPixelSize(
                R.dimen.album_horizontal_space) * 2 - getResources()
                .getDimensionPixelSize(R.dimen.album_horizontal_space)) / 2;

        public PictureAdapter() {

        }

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbHolder holder;
            if (convertView == null) {
                holder = new ThumbHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.griditem_album, parent, false);
                holder.thumb = (ImageView) convertView.findViewById(R.id.photo);
                holder.label = (TextView) convertView.findViewById(R.id.mask_index_label);

                // The number label is sized to the whole cell so it covers the thumbnail.
                ViewGroup.LayoutParams pp = holder.label.getLayoutParams();
                pp.width = thumbSize;
                pp.height = thumbSize;
                holder.label.setLayoutParams(pp);
                convertView.setTag(holder);
            } else {
                holder = (ThumbHolder) convertView.getTag();
            }

            PictureItem p=pictures.get(position);
            int order=p.getOrder();
            // The badge shows the item's selection number and is hidden for unselected pictures.
            if(order>0){
                holder.label.setVisibility(View.VISIBLE);
                holder.label.setText(String.valueOf(order));
            }else{
                holder.label.setVisibility(View.GONE);
            }

            String imagePath = currentDir.getAbsolutePath()
                    + "/" + p.getName();
            ImageLoader.getInstance().displayImage("file://" + imagePath, holder.thumb, new ImageSize(thumbSize, thumbSize));

            // Forces the cell itself square on every bind.
            ViewGroup.LayoutParams pp = convertView.getLayoutParams();
            pp.width = thumbSize;
            pp.height = thumbSize;
            convertView.setLayoutParams(pp);

            return convertView;
        }

        /**
         * Caches a cell's image view and number label. It is stored as that view's tag.
         */
        private class ThumbHolder {
            public ImageView thumb;
            public TextView label;
        }

    }

}
