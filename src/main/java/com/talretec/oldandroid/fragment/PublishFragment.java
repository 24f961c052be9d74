/*
 * Shows the locally stored upload tasks under a header row and runs the flow that adds a new one.
 * Tapping the header opens a video picker; the returned path is hashed, checked against the server
 * for an existing copy, encrypted in the background into a fresh timestamped work directory, then
 * saved as a database task and opened for editing. On creation and on refresh, publish info is
 * fetched from the server first, and only then are tasks and cover captures read from the
 * database. The tasks list and the coverPaths map are shared state that the adapter reads, and
 * EventBus subscribers update them when a task is removed or a cover is edited. The header
 * occupies list position 0, so list positions are one more than indices into tasks.
 */
package com.talretec.oldandroid.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.activity.EditVideoDetailActivity;
import com.talretec.oldandroid.activity.HomeActivity;
import com.talretec.oldandroid.activity.VideoFinderActivity;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.bean.PublishInfoBean;
import com.talretec.oldandroid.cache2.CacheException;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.UploadCapture;
import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.event.EditCoverEvent;
import com.talretec.oldandroid.event.RemovePublishTaskEvent;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.photo.UploadTaskRemover;
import com.talretec.oldandroid.photo.UrlUtils;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.KeyProvider;
import com.talretec.oldandroid.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PublishFragment extends BaseFragment implements AdapterView.OnItemClickListener, HomeActivity.MenuItemHandler {


    private ListView listView;
    private View headerView;
    private TaskAdapter adapter;
    /**
     * Server publish info, null until loadTasks reaches onSuccess; it is passed to the edit screen
     * as an extra.
     */
    private PublishInfoBean publishInfo;
    /**
     * Backing list for the adapter; list position p maps to tasks.get(p - 1) because of the header
     * row.
     */
    private List<UploadTask> tasks = new ArrayList<UploadTask>();

    private View progressView;
    /**
     * Cover image paths keyed by task id, filled from database captures and from EditCoverEvent;
     * tasks with no entry show no thumbnail.
     */
    private HashMap<Long, String> coverPaths = new HashMap<>();


    public PublishFragment() {
        // Required empty public constructor
    }

    public static PublishFragment newInstance() {
        PublishFragment fragment = new PublishFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * index is an index into tasks, not a list position, so callers subtract one for the header.
     * The in-memory entry goes first so the list redraws at once, then the stored task is removed
     * by id.
     */
    private void removeTask(int index) {
        UploadTask task = tasks.get(index);
        tasks.remove(task);
        adapter.notifyDataSetChanged();
        new UploadTaskRemover(getActivity()).removeUploadTask(task.getId());
    }

    /**
     * Opens the edit screen for one task with its id and the current publishInfo, which is still
     * null if the server fetch has not succeeded.
     */
    private void openEditDetail(long taskId) {
        Intent intent = new Intent(getActivity(), EditVideoDetailActivity.class);
        intent.putExtra("task_id", taskId);
        intent.putExtra("publish_info", publishInfo);
        getActivity().startActivity(intent);
    }

    
    /**
     * Throws CacheException with the needed size in megabytes when the volume holding tempDir
     * lacks room for the file plus the margin. Example: a 10,485,760-byte file needs 15,728,640
     * bytes, which rounds to 15,360 KB and then to 15 MB.
     */
    private void checkStorage(File file, File tempDir) throws CacheException {
        // the file size plus a 5 MB margin must fit into the free space
        long margin = 5 * 1024 * 1024L;
        long needSpace = file.length() + margin;
        long freeSpace = tempDir.getFreeSpace();
        if (freeSpace < needSpace) {
            // round up to whole KB, then to whole MB
            long needMb = (needSpace / 1024) + (needSpace % 1024 == 0 ? 0 : 1);
            needMb = needMb / 1024 + (needMb % 1024 == 0 ? 0 : 1);
            throw new CacheException("存储空间不足," + "需要" + needMb + "M可用空间");
        }
    }


    /**
     * Builds a task row from the original and the encrypted file. filesize records the encrypted
     * length, not the original's. The suffix is the text after the last dot: "clip.mp4" gives
     * "mp4", while "clip" or "clip." give an empty string. Metadata starts at zero and the URL
     * empty, for the edit screen to fill in.
     */
    private void saveUploadTask(File file, File encryptFile, String keyString, String fileHash, File tempDir) {
        UploadDbManager uploadDbManager = UploadDbManager.getInstance(getActivity());
        String fileName = file.getName();
        String suffix = "";
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex >= 0 && dotIndex + 1 < fileName.length()) {
            suffix = fileName.substring(dotIndex + 1);
        }
        UploadTask task = new UploadTask();
        task.setFilepath(file.getAbsolutePath());
        task.setFilesize(encryptFile.length());
        task.setEncrypt_path(encryptFile.getAbsolutePath());
        task.setEncrypt_key(keyString);
        task.setFile_hash(fileHash);
        task.setCreateDate(new Date());
        task.setWork_dir(tempDir.getAbsolutePath());
        task.setVideo_suffix(suffix);
        task.setUrl("");
        task.setCategory_id(0);
        task.setPrice(0);
        task.setDuration(0);
        task.setVideowidth(0);
        task.setVideoheight(0);
        long taskId = uploadDbManager.insertUploadTask(task);
        // Reads the row back by its generated id so the list holds the stored version, then opens
        // it for editing.
        task = uploadDbManager.getUploadTask(taskId);
        tasks.add(task);
        adapter.notifyDataSetChanged();
        openEditDetail(taskId);
    }


    /**
     * Shows a modal dialog and encrypts the file on a background thread. Any dismissal of the
     * dialog, by its button or on completion, calls cancel on the task. On success the key is
     * encoded to a string and stored with the new task.
     */
    private void encryptAndUpload(final File file, final String fileHash) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("正在加密...");
        builder.setTitle(R.string.prompt);
        builder.setPositiveButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final AsyncTask<Void, Integer, File> task = new AsyncTask<Void, Integer, File>() {
            // Key fetched when the task object is created; these same bytes encrypt the file and
            // are later encoded into the task row.
            byte[] key = KeyProvider.getKey();
            private File tempDir;

            private String errorMessage = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Work directory named by a timestamp under the publish directory; an existing
                // entry with that name is deleted before mkdir. This runs on the UI thread before
                // doInBackground.
                tempDir = new File(DownloadStorage.getInstance().getPublishDir(), TimeUtil.getTimestampString());
                if (tempDir.exists()) {
                    tempDir.delete();
                }
                tempDir.mkdir();
            }

            @Override
            protected File doInBackground(Void... voids) {
                File result = null;
                try {
                    // The space check runs before encryption, so a full volume fails early with a
                    // readable message. An IOException or CacheException leaves result null and
                    // keeps the message for onPostExecute.
                    checkStorage(file, tempDir);
                    TeaCrypto crypto = new TeaCrypto(key, Limits.TEA_ROUNDS);
                    crypto.setProgressListener(new TeaCrypto.ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Passes encryption progress to onProgressUpdate on the UI thread,
                            // where it is shown as a count out of 100.
                            publishProgress(progress);
                        }
                    });
                    result = crypto.encryptFile(file, tempDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                } catch (CacheException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                dialog.setMessage("正在加密,已完成 " + progress + "/100");
            }

            @Override
            protected void onPostExecute(File encryptedFile) {
                // This dismissal also fires the listener that cancels the task; since the task has
                // already finished, that cancel has no effect.
                dialog.dismiss();
                // A null result means encryption failed or the space check threw; the toast shows
                // the stored message.
                if (encryptedFile == null) {
                    ToastUtils.show(errorMessage);
                } else {
                    String keyString = ByteStringCodec.encode(key);
                    saveUploadTask(file, encryptedFile, keyString, fileHash, tempDir);
                }
            }

            @Override
            protected void onCancelled(File encryptedFile) {
                super.onCancelled(encryptedFile);
                dialog.dismiss();
            }
        };
        task.execute();
        // Set after execute, this ties dismissal of the dialog to cancellation of the background
        // work; cancel(true) may also interrupt the worker thread.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                task.cancel(true);
            }
        });

    }

    /**
     * Hashes the chosen video, asks the server whether that hash already exists, and starts
     * encryption only if it does not. Hashing runs on the calling thread before the request is
     * sent.
     */
    private void uploadVideo(String videoPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("正在处理...");
        builder.setTitle("提示");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final File file = new File(videoPath);
        String fileHash;
        // large files are hashed from sampled parts only
        if (file.length() > 20 * 1024 * 1024) {
            // A 30 MB file takes this sampled path. A file of exactly 20 MB is still hashed whole,
            // because the test is strictly greater.
            fileHash = FileHasher.hash(file, 10 * 1024 * 1024, 10 * 1024 * 1024);
        } else {
            fileHash = FileHasher.hash(file);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("file_hash", fileHash);
        // The hash is sent as the file_hash query parameter of the check URL.
        String url = UrlUtils.buildUrl(ApiEndpoints.publishCheckExistUrl(), params);
        final String finalFileHash = fileHash;
        ApiRequest request = new ApiRequest(url, String.class, new ApiListener<String>(getActivity()) {

            @Override
            public void onStart() {
                super.onStart();
                dialog.dismiss();
            }

            @Override
            protected void onSuccess(String url, String result) {
                // A body that is not an integer parses as 0. Only exactly 1 blocks publishing: "1"
                // blocks, while "2" or "abc" go on to encryption.
                int count = 0;
                try {
                    count = Integer.parseInt(result);
                } catch (NumberFormatException e) {
                }
                boolean exist = count == 1;
                if (exist) {
                    ToastUtils.showLong("很抱歉,服务器已存在相同或类似资源,无法发布,请发布其它原创资源");
                } else {
                    encryptAndUpload(file, finalFileHash);
                }
            }
        });
        RequestManager.getInstance(getActivity()).addRequest(request, getRequestTag());
        final ApiRequest finalRequest = request;
        // Dismissing the dialog, including through its cancel button, cancels the pending check
        // request.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finalRequest.cancel();
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showLoading(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = 200;
            listView.setVisibility(show ? View.GONE : View.VISIBLE);
            listView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            listView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Clears the list and hides the header, then fetches publish info. The header and the database
     * tasks appear only from onSuccess, so a fetch that never reaches it leaves the list empty and
     * the header hidden. The spinner is hidden as soon as the request starts.
     */
    private void loadTasks() {
        showLoading(true);
        headerView.setVisibility(View.GONE);
        tasks.clear();
        adapter.notifyDataSetChanged();
        ApiRequest request = new ApiRequest(ApiEndpoints.publishInfoUrl(), PublishInfoBean.class, new ApiListener<PublishInfoBean>(getActivity()) {

            @Override
            protected void onSuccess(String url, PublishInfoBean result) {
                headerView.setVisibility(View.VISIBLE);
                publishInfo = result;
                loadCaptures();
            }

            @Override
            public void onStart() {
                showLoading(false);
            }

        });
        RequestManager.getInstance(getActivity()).addRequest(request, getRequestTag());
    }


    @Override
    public boolean handleMenuItem(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_refresh) {
            loadTasks();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    String videoPath = data.getStringExtra("video_path");
                    if (!TextUtils.isEmpty(videoPath)) {
                        uploadVideo(videoPath);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Group 3 with Menu.FIRST matches the delete item added in onCreateView; the row position
        // minus one gives the tasks index because of the header.
        if (item.getGroupId() == 3 && item.getItemId() == Menu.FIRST) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            removeTask(info.position - 1);
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish2, container, false);
        TextView tv = (TextView) view.findViewById(R.id.tip_msg);
        tv.setText(R.string.tip_publish_notice);
        progressView = view.findViewById(R.id.login_progress);
        listView = (ListView) view.findViewById(R.id.listview);
        // Inflated with the list as parent only for layout params and left unattached, then added
        // as row 0. On older platform versions addHeaderView must come before setAdapter.
        headerView = inflater.inflate(R.layout.header_add_task, listView, false);
        listView.addHeaderView(headerView);
        adapter = new TaskAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Only task rows get the delete item; the header at position 0 does not.
                if (info.position > 0) {
                    menu.add(3, Menu.FIRST, 1, "删除");
                }
            }
        });
        // Loading starts as soon as the view is built, so each new view refetches everything.
        loadTasks();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header; it launches the picker with request code 1, which
        // onActivityResult matches.
        if (position == 0) {
            Intent intent = new Intent(getActivity(), VideoFinderActivity.class);
            startActivityForResult(intent, 1);
        } else {
            openEditDetail(tasks.get(position - 1).getId());
        }
    }

    /**
     * Adapter over tasks for the rows below the header; item ids are just the row indices.
     */
    class TaskAdapter extends BaseAdapter {

        private int thumbSize;

        public TaskAdapter() {
            super();
            // Thumbnail size in pixels, read once from a dimension resource and used as the decode
            // target for cover images.
            thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumb_size);
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int i) {
            return tasks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // New rows keep their child views in a ViewHolder stored as the tag; recycled rows
            // reuse it without further lookups.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_upload_task, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.thumbView = (ImageView) view.findViewById(R.id.image);
                viewHolder.fileNameView = (TextView) view.findViewById(R.id.filename);
                viewHolder.timeView = (TextView) view.findViewById(R.id.create_time);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            UploadTask uploadTask = tasks.get(i);
            String filepath = uploadTask.getFilepath();

            // Shows the name of the original file, not of the encrypted copy.
            viewHolder.fileNameView.setText(new File(filepath).getName());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            viewHolder.timeView.setText(dateFormat.format(uploadTask.getCreateDate()));

            String coverPath = coverPaths.get(uploadTask.getId());
            // A cover loads from a file URI at thumbSize square. Without a cover the image is
            // cleared, so a recycled row does not keep another task's thumbnail.
            if (!TextUtils.isEmpty(coverPath)) {
                String uri = "file://" + coverPath;
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, viewHolder.thumbView, new com.nostra13.universalimageloader.core.assist.ImageSize(thumbSize, thumbSize));
            } else {
                viewHolder.thumbView.setImageDrawable(null);
            }
            return view;
        }

        class ViewHolder {
            ImageView thumbView;
            TextView fileNameView;
            TextView timeView;
        }
    }

    @Subscribe
    public void onMessageEvent(RemovePublishTaskEvent event) {
        for (UploadTask task : tasks) {
            if (task.getId().longValue() == event.taskId) {
                tasks.remove(task);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onMessageEvent(EditCoverEvent event) {
        coverPaths.put(event.taskId, event.coverPath);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads all stored tasks and cover captures off the UI thread, then on the UI thread appends
     * the tasks and maps each capture's task id to its file path. A later capture for the same
     * task overwrites an earlier one. The tasks are appended, not replaced, and loadTasks clears
     * the list before calling this.
     */
    private void loadCaptures() {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            List<UploadTask> uploadTasks;
            List<UploadCapture> captures;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {
                UploadDbManager uploadDbManager = UploadDbManager.getInstance(getActivity());
                uploadTasks = uploadDbManager.getAllUploadTasks();
                captures = uploadDbManager.getCoverCaptures();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (tasks != null) {
                    tasks.addAll(uploadTasks);
                }
                if (captures != null && !captures.isEmpty()) {
                    for (UploadCapture capture : captures) {
                        coverPaths.put(capture.getTaskId(), capture.getFilepath());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };
        asyncTask.execute();
    }
}
