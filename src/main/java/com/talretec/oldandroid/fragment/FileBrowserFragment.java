/*
 * Lets the user walk the directory tree under external storage and pick one file, then hands that
 * file's absolute path back to the host activity. A list on the left shows subdirectories below an
 * up header row, and a grid shows the files. Both adapters read the shared dirNames and fileNames
 * lists, which loadDirectory refills from currentDir. Tapping a directory row or the header
 * changes currentDir and reloads. Tapping a file stores selectedPath and redraws the grid so its
 * mask marks that cell. The OK button returns selectedPath and finishes the activity.
 */
package com.talretec.oldandroid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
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

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.util.ScreenUtil;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.util.FileSizeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 显示本地文件浏览器
 *
 */
public class FileBrowserFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Directory whose contents are shown. It starts at the external storage root and is replaced
     * on each navigation step before loadDirectory runs.
     */
    private File currentDir;
    /**
     * Absolute path of the starting directory, kept as the upper bound: the up row refuses to
     * climb above it.
     */
    private String rootPath;
    private TextView pathView;
    private ListView dirList;
    private GridView fileGrid;
    /**
     * Absolute path of the chosen file, or empty when nothing is chosen. Every directory load
     * resets it, so a selection never survives navigation.
     */
    private String selectedPath;

    private ArrayAdapter<String> dirAdapter;
    private FileAdapter fileAdapter;
    /**
     * dirAdapter is built on this same list object, so it must be cleared and refilled in place,
     * never reassigned, and then followed by notifyDataSetChanged.
     */
    private ArrayList<String> dirNames = new ArrayList<String>();
    /**
     * Holds bare names only. FileAdapter resolves each one against currentDir when it draws or
     * selects a cell.
     */
    private ArrayList<String> fileNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDir = Environment.getExternalStorageDirectory();
        rootPath = currentDir.getAbsolutePath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_bucket, container, false);

        view.findViewById(R.id.action_ok).setOnClickListener(this);
        pathView = (TextView) view.findViewById(R.id.current_path);
        dirList = (ListView) view.findViewById(R.id.list_sub_dirs);
        fileGrid = (GridView) view.findViewById(R.id.gv_pics);

        // The header takes list position 0, which is why onItemClick subtracts the header count
        // before indexing dirNames.
        View updir = inflater.inflate(R.layout.header_updir, dirList, false);
        dirList.addHeaderView(updir);
        dirAdapter = new ArrayAdapter<String>(getActivity(), R.layout.folder_list_item, dirNames);
        dirList.setAdapter(dirAdapter);
        dirList.setOnItemClickListener(this);

        fileAdapter = new FileAdapter();
        fileGrid.setAdapter(fileAdapter);
        fileGrid.setOnItemClickListener(this);
        TextView empty = (TextView) view.findViewById(android.R.id.empty);
        fileGrid.setEmptyView(empty);

        // Runs only after both adapters and pathView exist, because loadDirectory updates all
        // three.
        loadDirectory();
        return view;
    }

    private void loadDirectory() {
        dirNames.clear();
        fileNames.clear();
        selectedPath = "";

        // listFiles returns null when the directory can't be read. Both lists then stay empty, and
        // the grid falls back to its empty view.
        File entries[] = currentDir.listFiles();
        if (entries != null) {
            ArrayList<File> files = new ArrayList<File>();
            for (File file : entries) {
                // Entries whose names begin with a dot are skipped.
                if (!file.getName().startsWith(".")) {
                    files.add(file);
                }
            }

            // Puts directories before files, then orders names while ignoring case. For example,
            // folder b, A.txt and c.txt sort as b, A.txt, c.txt. After the split, each list is
            // alphabetical without regard to case.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() && f2.isFile())
                        return -1;

                    if (f1.isFile() && f2.isDirectory())
                        return 1;

                    return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
                }
            });

            for (File f : files) {
                if (f.isDirectory()) {
                    dirNames.add(f.getName());
                } else {
                    String name = f.getName();
                    fileNames.add(name);
                }
            }
        }

        pathView.setText(currentDir.getAbsolutePath());
        dirAdapter.notifyDataSetChanged();
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.action_ok:
                // An empty selection, which includes the state right after any directory change,
                // only shows a hint toast and keeps the screen open.
                if (TextUtils.isEmpty(selectedPath)) {
                    ToastUtils.showHint("您未选择任何视频");
                } else {
                    Intent data = new Intent();
                    // The caller reads the chosen absolute path under the "video_path" key.
                    data.putExtra("video_path", selectedPath);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both views share this listener, so the parent tells a file tap from a directory row tap.
        if (parent == fileGrid) {
            String file = (String) parent.getItemAtPosition(position);
            // A new tap replaces any earlier selection. The redraw makes only the matching cell
            // show its mask.
            selectedPath = new File(currentDir, file).getAbsolutePath();
            fileAdapter.notifyDataSetChanged();
        } else if (parent == dirList) {
            if (position == 0) {
                //go parent dir
                if (currentDir.getAbsolutePath().equals(rootPath)) {
                    ToastUtils.show("已经在最上层目录");
                    return;
                }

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
     * Grid adapter over fileNames. Each cell shows the file's name and formatted size inside
     * currentDir, plus a mask when that file is selected.
     */
    public class FileAdapter extends BaseAdapter {

        /**
         * Square cell edge in pixels: screen width minus the directory list width and three
         * horizontal spaces, shared between two columns. For example, (1080 - 300 - 3*10) / 2 =
         * 375.
         */
        private int thumbSize = (ScreenUtil.getScreenWidth(getActivity()) - getResources()
                .getDimensionPixelSize(R.dimen.left_dir_list_width)
                - getResources().getDimensionPixelSize(
                R.dimen.album_horizontal_space) * 2 - getResources()
                .getDimensionPixelSize(R.dimen.album_horizontal_space)) / 2;

        public FileAdapter() {

        }

        public String getFileName(int position) {
            return fileNames.get(position);
        }

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public Object getItem(int position) {
            return getFileName(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FileHolder holder;
            if (convertView == null) {
                holder = new FileHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.griditem_file, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.filename);
                holder.mask = (ImageView) convertView.findViewById(R.id.img_mask);
                // The mask is sized only when a view is first inflated. Recycled views keep that
                // size.
                ViewGroup.LayoutParams pp = holder.mask.getLayoutParams();
                pp.width = thumbSize;
                pp.height = thumbSize;
                holder.mask.setLayoutParams(pp);
                convertView.setTag(holder);
            } else {
                holder = (FileHolder) convertView.getTag();
            }

            String name = fileNames.get(position);
            // The file size is read from disk each time a cell is bound.
            String fileSize = FileSizeFormatter.format(new File(currentDir, name).length());
            holder.name.setText(name + "\n(" + fileSize + ")");

            String path = new File(currentDir, name).getAbsolutePath();
            // Selection is detected by comparing the cell's absolute path with selectedPath.
            if (path.equals(selectedPath)) {
                holder.mask.setVisibility(View.VISIBLE);
            } else {
                holder.mask.setVisibility(View.GONE);
            }

            // Forces the cell itself to the same square size on every bind.
            ViewGroup.LayoutParams pp = convertView.getLayoutParams();
            pp.width = thumbSize;
            pp.height = thumbSize;
            convertView.setLayoutParams(pp);
            return convertView;
        }

    }

    /**
     * Caches the name label and selection mask of one grid cell. It is stored as that view's tag.
     */
    private class FileHolder {
        public TextView name;
        public ImageView mask;
    }
}
