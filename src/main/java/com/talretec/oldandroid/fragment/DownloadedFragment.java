/*
 * Lists finished downloads from the app's content provider and lets the user play or delete each
 * one. A CursorLoader started in onCreateView queries the "downloaded" downloads Uri with the
 * newest id first. Each delivered cursor is swapped into a CursorAdapter that starts empty. Each
 * row combines cursor columns with the stored DownloadTask read by id, since the file name comes
 * from that task. Deletion removes the task row, its task files and the final file in the download
 * directory.
 */
package com.talretec.oldandroid.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.VideoActivity;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.db.DownloadTaskDao;
import com.talretec.oldandroid.download.DownloadManager;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.provider.AppProvider;
import com.talretec.oldandroid.util.FileSizeFormatter;
import com.talretec.oldandroid.view.HttpImageView;

import java.io.File;

public class DownloadedFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    private ListView listView;
    private Handler handler;
    private DownloadedAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_downloaded, container, false);

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Group 2, id 1 is the entry onContextItemSelected handles, and the row's remove
                // button opens this same menu.
                menu.add(2, 1, 1, "删除(将同时删除已下载的文件)");
            }
        });

        adapter = new DownloadedAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        getLoaderManager().initLoader(0, null, this);

        return view;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 2 && item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // With no header rows, the menu's position indexes the adapter directly. getItem
            // returns the cursor moved to that row, and the task id is read from it.
            Cursor cursor = (Cursor) adapter.getItem(info.position);
            long taskId = cursor.getLong(cursor.getColumnIndex(DownloadTaskDao.Properties.Id.columnName));
            deleteDownload(taskId);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The task is read before its row is deleted, because the file name used for the final file
     * comes from it.
     */
    private void deleteDownload(long taskId){
        UploadDbManager dbManager = UploadDbManager.getInstance(getActivity());
        DownloadTask downloadTask = dbManager.getDownloadTask(taskId);
        //清理数据库
        dbManager.deleteDownloadTask(downloadTask);

        DownloadManager.deleteTaskFiles(downloadTask);

        //清理最终文件
        File file = new File(DownloadStorage.getInstance().getDownloadDir(), downloadTask.getFilename());
        // A final file that is already missing is skipped.
        if(file.exists()){
            file.delete();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("DownloadedFragment", "onCreateLoader");

        // The "downloaded" path segment makes AppProvider return only the finished downloads.
        Uri uri = AppProvider.DownloadsUri.buildUri("downloaded");

        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, null, null, null, DownloadTaskDao.Properties.Id.columnName + " DESC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type delivers the result as Object, so it is cast back to the
        // Cursor the loader produced.
        handleCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d("DownloadedFragment", "onLoaderReset");
    }

    public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
        Log.d("DownloadedFragment", "onLoadFinished: " + cursor.getCount());
        // Replaces the adapter's cursor so the list redraws from the new rows.
        adapter.swapCursor(cursor);
    }


    class DownloadedAdapter extends CursorAdapter{

        public DownloadedAdapter(Context context, Cursor c) {
            // Starts with a null cursor, and rows appear once the loader's cursor is swapped in.
            super(context, c, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.listitem_downloaded, parent, false);
        }

        @Override
        public void bindView(final View itemView, final Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndex(DownloadTaskDao.Properties.Id.columnName));
            itemView.setTag(id);
            itemView.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Long-clicking the row opens the list's context menu, so this button leads to
                    // the same delete entry as a long press.
                    itemView.performLongClick();
                }
            });
            HttpImageView imageView = ((HttpImageView) itemView.findViewById(R.id.image));
            String coverUrl = cursor.getString(cursor.getColumnIndex(DownloadTaskDao.Properties.Cover_url.columnName));
            imageView.setImageUrl(coverUrl, RequestManager.getInstance(context).getImageLoader());

            // A database lookup for each bound row supplies the file name, which the cursor
            // columns used here don't give. The size shown is that file's length in the download
            // directory, which is 0 if the file is gone.
            DownloadTask dbDownloadTask = UploadDbManager.getInstance(AppContext.context).getDownloadTask(id);
            final File file = new File(DownloadStorage.getInstance().getDownloadDir(), dbDownloadTask.getFilename());
            ((TextView) itemView.findViewById(R.id.totolsize)).setText(FileSizeFormatter.format(file.length()));
            ((TextView) itemView.findViewById(R.id.filename)).setText(file.getName());

            itemView.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plays the local file by its absolute path.
                    VideoActivity.launch(getActivity(), file.getAbsolutePath());
                }
            });
        }
    }

}
