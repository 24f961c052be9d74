/*
 * Shows the download tasks in the "downloading" state as a list that updates live, and lets the
 * user pause, resume, fetch a missing link for, play or delete each task. A CursorLoader supplies
 * the rows and DownloadAdapter binds each one, looking the full DownloadTask up by id. EventBus
 * events arrive on the main thread and either move a row's progress bar or store per-channel speed
 * samples in speedSamples. A Timer started in onResume and cancelled in onPause redraws the speeds
 * once a second on the UI thread, so speedSamples is only touched on the main thread. Rows are
 * found by the view tags that bindView sets.
 */
package com.talretec.oldandroid.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.BaiduWebViewActivity;
import com.talretec.oldandroid.activity.VideoActivity;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.db.DownloadTaskDao;
import com.talretec.oldandroid.download.DownloadManager;
import com.talretec.oldandroid.event.Download2ProgresssEvent;
import com.talretec.oldandroid.event.Download2SpeedEvent;
import com.talretec.oldandroid.event.FileDownloadFinishEvent;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.provider.AppProvider;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.util.FileSizeFormatter;
import com.talretec.oldandroid.view.HttpImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished and onLoaderReset receive an untyped
 * Loader and Object and cast the data to Cursor.
 */
public class DownloadingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener {
    private ListView listView;
    private DownloadAdapter adapter;
    /**
     * Exists only between onResume and onPause; onPause cancels it and sets it to null.
     */
    private Timer refreshTimer;

    // 下载速度统计, key1-taskid, key2-channelid
    private HashMap<String, HashMap<String, SpeedSample>> speedSamples = new HashMap<String, HashMap<String, SpeedSample>>();

    /**
     * For each task that has samples and whose row is on screen, writes each channel's speed into
     * the TextView tagged for that channel and the summed speed into tv_speeds. Samples older than
     * 3 seconds are dropped and their text is cleared, so a channel that stops reporting goes
     * blank within about three timer ticks.
     */
    private void refreshSpeeds() {
        // 刷新速度
        if (listView!=null) {
            // Only rows that are currently laid out are checked; a task scrolled off screen keeps
            // its samples until its row is bound again.
            for (String taskid:speedSamples.keySet()) {
                HashMap<String, SpeedSample> samples = speedSamples.get(taskid);
                if (samples!=null && !samples.isEmpty()) {

                    View view = null;
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        String tag = (String) listView.getChildAt(i).getTag();
                        if (listItemTag(taskid).equals(tag)) {
                            view = listView.getChildAt(i);
                            break;
                        }
                    }
                    if (view!=null) {
                        long totalBytesPerSecond = -1;

                        // Iterates over a copy of the keys, because samples.remove below would
                        // break iteration over the live key set.
                        Object[] keys = samples.keySet().toArray();
                        if (keys !=null && keys.length>0) {
                            for (Object key:keys) {
                                String channel = (String)key;
                                SpeedSample sample = samples.get(key);
                                TextView textView = (TextView)view.findViewWithTag(channelTag(channel));
                                // Entries are removed while the loop runs over the copied keys;
                                // the 3 s window here is wider than the 1 s window bindView uses.
                                if (System.currentTimeMillis()-sample.timestamp>1000*3) {
                                    // 超时未更新的速度信息从缓存中删除
                                    samples.remove(key);
                                    textView.setText("");
                                } else {
                                    textView.setText(sample.speedText());
                                    // totalBytesPerSecond starts at -1, meaning no fresh sample;
                                    // e.g. samples of 2048 and 1024 give max(-1,0)+2048 = 2048,
                                    // then 2048+1024 = 3072.
                                    totalBytesPerSecond = Math.max(totalBytesPerSecond, 0) + sample.bytesPerSecond;
                                }
                            }
                        }

                        TextView textView = (TextView)view.findViewById(R.id.tv_speeds);
                        // -1 means every sample for the task was stale, so the total text is
                        // cleared instead of showing 0/s.
                        if (totalBytesPerSecond !=-1) {
                            textView.setText(FileSizeFormatter.format(totalBytesPerSecond)+"/s");
                        } else {
                            textView.setText("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Tag put on each row in bindView; the event handlers and refreshSpeeds use it to find a
     * task's row among the ListView children.
     */
    private String listItemTag(String taskid) {
        return "listitem"+taskid;
    }

    /**
     * Tag of the per-channel speed TextViews inside a row; the channel key comes from
     * Download2SpeedEvent.channelId as text.
     */
    private String channelTag(String channel) {
        return "channel"+channel;
    }

    /**
     * One speed reading for one channel of one task; timestamp is the receive time in milliseconds
     * and decides whether the reading is still shown.
     */
    class SpeedSample {
        public long timestamp;
        public long bytesPerSecond;

        public SpeedSample(long timestamp, long bytesPerSecond) {
            this.timestamp = timestamp;
            this.bytesPerSecond = bytesPerSecond;
        }

        public String speedText() {
            return FileSizeFormatter.format(bytesPerSecond)+"/s";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloading, parent, false);

        listView = (ListView)view.findViewById(R.id.listview);
        // Group 1, item 1 is the delete entry that onContextItemSelected checks for.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(1, 1, 1, "删除");
            }
        });
        listView.setOnItemClickListener(this);

        // Starts with no cursor; onLoadFinished supplies it.
        adapter = new DownloadAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        // Loader id 0 with no arguments; onCreateLoader ignores both.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Reads the task id and state from the clicked cursor row, then loads the full
        // DownloadTask from the database.
        Cursor cursor = (Cursor)parent.getItemAtPosition(position);
        long taskId = cursor.getLong(cursor.getColumnIndex(DownloadTaskDao.Properties.Id.columnName));

        DownloadTask task = UploadDbManager.getInstance(getActivity()).getDownloadTask(taskId);

        String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadTaskDao.Properties.Download_url.columnName));
        // A task with no download URL yet is sent to the web page that fetches one;
        // onActivityResult starts the download once a link comes back.
        if (TextUtils.isEmpty(downloadUrl)) {
            startLinkActivity(task);
        } else {
            int state = cursor.getInt(cursor.getColumnIndex(DownloadTaskDao.Properties.State.columnName));
            // State 2 is the state bindView shows with the play icon; clicking switches it to 1
            // and starts the download, and any other state is switched to 2 and stopped.
            if (state==2) {
                UploadDbManager.getInstance(getActivity()).updateDownloadState(taskId, 1);
                DownloadManager.getOrCreate(task).start();
            } else {
                UploadDbManager.getInstance(getActivity()).updateDownloadState(taskId, 2);
                DownloadManager.getOrCreate(task).stop();
            }
        }
    }

    /**
     * Opens the task's share link and asks for a download link; the task id is used as the request
     * code so onActivityResult can find the task again.
     */
    private void startLinkActivity(DownloadTask task) {
        Intent intent = new Intent(getActivity(), BaiduWebViewActivity.class);
        intent.putExtra("url", task.getShare_link());
        intent.putExtra("req_for_link", true);
        // The long id is narrowed to int, so ids must fit in an int for the lookup in
        // onActivityResult to find the same task.
        startActivityForResult(intent, (int) (long) task.getId());
    }

    /**
     * Treats requestCode as a task id; results for codes with no matching task are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        UploadDbManager dbManager = UploadDbManager.getInstance(getActivity());
        DownloadTask task = dbManager.getDownloadTask(requestCode);
        if (task!=null) {
            // A cancelled activity can return null data, which is handled here as having no link.
            String download_link = data==null ? null : data.getStringExtra("download_link");
            // The task is saved with the new URL and state 1 before the download starts, so the
            // list shows it as running; any other result only shows a failure toast.
            if (resultCode==Activity.RESULT_OK && !TextUtils.isEmpty(download_link)) {
                task.setDownload_url(download_link);
                task.setState(1);
                dbManager.updateDownloadTask(task);
                DownloadManager.getOrCreate(task).start();
            } else {
                ToastUtils.show(R.string.prompt_fail_to_get_download_link);
            }
        }
    }

    /**
     * Updates only the progress bar of the row currently showing the task; off-screen tasks get
     * their progress when their row is bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Download2ProgresssEvent event) {
        if (listView!=null) {
            View view = null;
            for (int i = 0; i < listView.getChildCount(); i++) {
                String tag = (String) listView.getChildAt(i).getTag();
                if (tag.equals(listItemTag(String.valueOf(event.taskId)))) {
                    view = listView.getChildAt(i);
                    break;
                }
            }
            if (view!=null) {
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                DownloadTask task = UploadDbManager.getInstance(AppContext.context).getDownloadTask(event.taskId);
                File targetFile = DownloadStorage.getInstance().getTempFile(task);

                // A size not known yet counts as 1 byte, as in bindView.
                int percent = (int)(targetFile.length()*100/ Math.max(1L, task.getTotal_size()));
                // Progress is clamped to at least 2%, e.g. 10 KB of 1 MB gives 0 and shows 2,
                // matching bindView.
                if (percent<=2) {
                    percent = 2;
                }
                progressBar.setProgress(percent);
            }
        }
    }

    // 记录各通道的下载速度
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Download2SpeedEvent event) {
        // Stores the newest reading per task id and channel id, replacing the previous one;
        // refreshSpeeds and bindView render it.
        HashMap<String, SpeedSample> samples = speedSamples.get(String.valueOf(event.downloadTaskId));
        if (samples==null) {
            samples = new HashMap<String, SpeedSample>();
            speedSamples.put(String.valueOf(event.downloadTaskId), samples);
        }

        long timestamp = System.currentTimeMillis();
        SpeedSample sample = new SpeedSample(timestamp, event.bytesPerSecond);
        samples.put(String.valueOf(event.channelId), sample);
    }

    /**
     * Drops all speed samples of a finished task so no stale speeds are drawn for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileDownloadFinishEvent event) {
        speedSamples.remove(String.valueOf(event.taskId));
    }

    /**
     * Stops the refresh ticks while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        refreshTimer.cancel();
        refreshTimer = null;
    }

    /**
     * Schedules refreshSpeeds every 1000 ms after a 1000 ms delay; a new Timer is made on each
     * resume because onPause cancels the old one.
     */
    @Override
    public void onResume() {
        super.onResume();

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's thread, so the view work is posted to the UI
                // thread; the null check skips ticks after the fragment is detached.
                if (getActivity()!=null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSpeeds();
                        }
                    });
                }
            }
        };
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, 1000, 1000);
    }

    /**
     * Handles the delete entry added in onCreateView: reads the task id from the adapter row at
     * the menu position and deletes that task.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId()==1 && item.getItemId()==1) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor cursor = (Cursor)adapter.getItem(menuInfo.position);
            long taskId = cursor.getLong(cursor.getColumnIndex(DownloadTaskDao.Properties.Id.columnName));
            deleteTask(taskId);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d("DownloadingFragment", "onCreateLoader");
        Uri uri = AppProvider.DownloadsUri.buildUri("downloading");
        // Rows for downloading tasks, newest id first.
        return new CursorLoader(getActivity(), uri, null, null, null, DownloadTaskDao.Properties.Id.columnName+" DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursorData(loader, (Cursor)data);
    }

    /**
     * swapCursor replaces the adapter's cursor and redraws the list; the returned old cursor is
     * left to the loader.
     */
    public void swapCursorData(Loader<Cursor> loader, Cursor data) {
        Log.d("DownloadingFragment", "onLoadFinished: " + data.getCount());
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d("DownloadingFragment", "onLoaderReset");
    }

    /**
     * Binds cursor rows to listitem_downloading rows; newView only inflates, and bindView sets all
     * content, listeners and tags each time a row is reused.
     */
    class DownloadAdapter extends CursorAdapter {

        public DownloadAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        /**
         * Shows or hides the speed TextViews tagged for channels 0, 1 and 2.
         */
        private void setSpeedVisibility(View view, int visibility) {
            for (int channel=0; channel<3; channel++) {
                TextView textView = (TextView)view.findViewWithTag(channelTag(String.valueOf(channel)));
                textView.setVisibility(visibility);
            }
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            long taskId = cursor.getLong(cursor.getColumnIndex(DownloadTaskDao.Properties.Id.columnName));
            final DownloadTask task = UploadDbManager.getInstance(AppContext.context).getDownloadTask(taskId);
            // Tags the row with its task id so later events can find this recycled view.
            view.setTag(listItemTag(String.valueOf(taskId)));

            // Calls the row's long-click handling, the same path a long press on the row takes.
            view.findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.performLongClick();
                }
            });

            HttpImageView imageView = (HttpImageView) view.findViewById(R.id.image);
            imageView.setImageUrl(
                    cursor.getString(cursor.getColumnIndex(DownloadTaskDao.Properties.Cover_url.columnName)),
                    RequestManager.getInstance(context).getImageLoader());

            TextView textView = (TextView)view.findViewById(R.id.totolsize);
            final File file = DownloadStorage.getInstance().getTempFile(task);
            long total_size = cursor.getLong(cursor.getColumnIndex(DownloadTaskDao.Properties.Total_size.columnName));
            textView.setText(FileSizeFormatter.format(total_size));

            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            // Total size is set to 1 on the task object when not known, so the division below
            // cannot divide by zero.
            if (task.getTotal_size()<=0) {
                task.setTotal_size(1L);
            }
            // e.g. 300 KB downloaded of 1200 KB gives 25%; values up to 2 are shown as 2.
            int percent = (int)(file.length()*100/ task.getTotal_size());
            if (percent<=2) percent = 2;
            progressBar.setProgress(percent);

            TextView fileNameText = (TextView)view.findViewById(R.id.filename);
            fileNameText.setText(task.getFilename());

            int state = cursor.getInt(cursor.getColumnIndex(DownloadTaskDao.Properties.State.columnName));

            final ImageView btnState = (ImageView)view.findViewById(R.id.btn_state);

            // Speeds are redrawn right away on rebind using only samples from the last second, for
            // channels 0 to 2, with the same -1 means none rule as refreshSpeeds.
            HashMap<String, SpeedSample> samples = speedSamples.get(String.valueOf(taskId));
            long totalBytesPerSecond = -1;
            if (samples!=null) {
                for (int channel=0; channel<3; channel++) {
                    TextView channelView = (TextView)view.findViewWithTag(channelTag(String.valueOf(channel)));
                    SpeedSample sample = samples.get(String.valueOf(channel));
                    if (sample!=null && System.currentTimeMillis()-sample.timestamp<=1000) {
                        channelView.setText(sample.speedText());
                        totalBytesPerSecond = Math.max(totalBytesPerSecond, 0) + sample.bytesPerSecond;
                    } else {
                        channelView.setText("");
                    }
                }
            }

            TextView totalSpeedView = (TextView)view.findViewById(R.id.tv_speeds);
            if (totalBytesPerSecond!=-1) {
                totalSpeedView.setText(FileSizeFormatter.format(totalBytesPerSecond)+"/s");
            } else {
                totalSpeedView.setText("");
            }

            final String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadTaskDao.Properties.Download_url.columnName));
            // No URL: shows the lock icon to mean a link must be fetched first; otherwise state 2
            // shows play and hides the speeds, any other state shows pause.
            if (TextUtils.isEmpty(downloadUrl)) {
                btnState.setImageResource(R.mipmap.holo_dark_ic_action_secure);
            } else {
                if (state!=2) {
                    btnState.setImageResource(R.mipmap.holo_dark_ic_action_pause);
                    setSpeedVisibility(view, View.VISIBLE);
                }
                else  {
                    btnState.setImageResource(R.mipmap.holo_dark_ic_action_play);
                    setSpeedVisibility(view, View.INVISIBLE);
                }
            }

            view.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback starts from the partial temp file and needs at least one byte on
                    // disk.
                    if (file.exists() && file.length()!=0) {
                        VideoActivity.launch(getActivity(), file.getAbsolutePath());
                    } else {
                        ToastUtils.show("下载数据不足,请稍后播放");
                    }
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            Log.v("DownloadAdapter", "newView");
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.listitem_downloading, parent, false);
            return v;
        }
    }

    /**
     * Stops the transfer first, then removes the database record and the task's files.
     */
    private void deleteTask(long taskId) {
        UploadDbManager uploadDbManager = UploadDbManager.getInstance(getActivity());
        DownloadTask downloadTask = uploadDbManager.getDownloadTask(taskId);
        DownloadManager downloadManager = DownloadManager.getOrCreate(downloadTask);
        downloadManager.stop();

        uploadDbManager.deleteDownloadTask(downloadTask);

        DownloadManager.deleteTaskFiles(downloadTask);
    }

}
