/*
 * Single shared access point to the local greenDAO database "app", holding one DaoSession for
 * download tasks, upload tasks, and the captures and tags linked to an upload task by TaskId.
 * Download-task writes call notifyChange on AppProvider's "downloading" and/or "downloaded" uris
 * so observing cursors reload, while upload-side writes send no notification. Download rows in
 * states 1 and 2 are read by queryDownloadCursor and state 3 rows by queryCompletedDownloads, and
 * the notifications follow that same split. The object comes only from getInstance, whose first
 * call opens the database.
 */
package com.talretec.oldandroid.photo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.talretec.oldandroid.db.DaoMaster;
import com.talretec.oldandroid.db.DaoSession;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.db.DownloadTaskDao;
import com.talretec.oldandroid.db.UploadCapture;
import com.talretec.oldandroid.db.UploadCaptureDao;
import com.talretec.oldandroid.db.UploadTag;
import com.talretec.oldandroid.db.UploadTagDao;
import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.db.UploadTaskDao;
import com.talretec.oldandroid.provider.AppProvider;

import java.util.List;

public class UploadDbManager {
    private static final String TAG = UploadDbManager.class.getSimpleName();
    /**
     * Application context from getInstance, used for every notifyChange call.
     */
    private Context context;
    private static UploadDbManager instance;
    /**
     * One session for the life of the instance; every DAO comes from it, so loaded entities share
     * its cache.
     */
    private DaoSession daoSession;

    private UploadDbManager(Context context) {
        this.context = context;
        // The database opens writable on the thread that first calls getInstance; greenDAO's
        // DevOpenHelper drops and recreates all tables when the schema version rises.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "app", null);
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(sqLiteDatabase);
        daoSession = daoMaster.newSession();
    }

    /**
     * Synchronized so two threads cannot both create the instance. Only the first caller's
     * application context is kept; later arguments are still dereferenced, so a null context
     * throws.
     */
    public static synchronized UploadDbManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new UploadDbManager(appContext);
        }
        return instance;
    }

    /**
     * Returns the row id greenDAO assigns and tells observers of the "downloading" list to reload.
     */
    public long insertDownloadTask(DownloadTask downloadTask) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        long id = downloadTaskDao.insert(downloadTask);
        Uri uri = AppProvider.DownloadsUri.getUri("downloading");
        context.getContentResolver().notifyChange(uri, null);
        return id;
    }

    public long insertUploadTask(UploadTask uploadTask) {
        UploadTaskDao uploadTaskDao = daoSession.getUploadTaskDao();
        long id = uploadTaskDao.insert(uploadTask);
        return id;
    }

    public DownloadTask getDownloadTask(long id) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        DownloadTask downloadTask = downloadTaskDao.load(id);
        return downloadTask;
    }

    /**
     * State 1 rows only; queryDownloadCursor also takes state 2.
     */
    public List<DownloadTask> queryActiveDownloadTasks() {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        List<DownloadTask> list = downloadTaskDao.queryBuilder()
                .where(DownloadTaskDao.Properties.State.eq(1))
                .list();

        return list;
    }

    /**
     * Nothing happens for an unknown id or an unchanged state, so repeated calls send no extra
     * notifications. Moving 1 to 3 notifies both lists; 3 to 1 notifies "downloading" then
     * "downloaded"; 1 to 2 notifies only "downloading".
     */
    public void updateDownloadState(long downloadId, int state) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        DownloadTask task = downloadTaskDao.load(downloadId);
        if (task != null && task.getState() != state) {
            int oldstate = task.getState();
            task.setState(state);
            downloadTaskDao.update(task);
            if (state == 3) {
                Uri uri = AppProvider.DownloadsUri.getUri("downloaded");
                context.getContentResolver().notifyChange(uri, null);
                uri = AppProvider.DownloadsUri.getUri("downloading");
                context.getContentResolver().notifyChange(uri, null);
            } else {
                Uri uri = AppProvider.DownloadsUri.getUri("downloading");
                context.getContentResolver().notifyChange(uri, null);
                if (oldstate == 3) {
                    uri = AppProvider.DownloadsUri.getUri("downloaded");
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }
    }

    /**
     * Null, empty or unchanged names are ignored; a new name updates the row and refreshes only
     * the "downloading" list.
     */
    public void updateDownloadFilename(long downloadId, String filename) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        DownloadTask task = downloadTaskDao.load(downloadId);
        if (task != null) {
            if (!TextUtils.isEmpty(filename) && !filename.equals(task.getFilename())) {
                task.setFilename(filename);
                downloadTaskDao.update(task);
                Uri uri = AppProvider.DownloadsUri.getUri("downloading");
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }

    /**
     * insertInTx writes the whole list in one transaction; a null or empty list does nothing.
     */
    public void insertUploadCaptures(List<UploadCapture> uploadCaptures) {
        if (uploadCaptures != null && !uploadCaptures.isEmpty()) {
            UploadCaptureDao uploadCaptureDao = daoSession.getUploadCaptureDao();
            uploadCaptureDao.insertInTx(uploadCaptures);
        }
    }

    /**
     * True when at least one download row has exactly this share link, whatever its state.
     */
    public boolean hasShareLink(String shareLink) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        long count = downloadTaskDao.queryBuilder()
                .where(DownloadTaskDao.Properties.Share_link.eq(shareLink))
                .count();

        return count > 0L;
    }

    /**
     * sortOrder is raw SQL text used as the ORDER BY clause; the caller owns the returned cursor
     * and must close it.
     */
    public Cursor queryDownloadCursor(String sortOrder) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        Cursor cursor = downloadTaskDao.queryBuilder()
                .whereOr(DownloadTaskDao.Properties.State.eq(1),
                        DownloadTaskDao.Properties.State.eq(2))
                .orderRaw(sortOrder)
                .buildCursor()
                .query();

        return cursor;
    }

    public List<UploadTask> getAllUploadTasks() {
        UploadTaskDao uploadTaskDao = daoSession.getUploadTaskDao();
        List<UploadTask> list = uploadTaskDao.loadAll();
        return list;
    }

    /**
     * Rows are deleted in SQL without detaching entities, so capture objects already in the
     * session cache stay there.
     */
    public void deleteUploadCaptures(long taskId) {
        UploadCaptureDao uploadCaptureDao = daoSession.getUploadCaptureDao();
        uploadCaptureDao.queryBuilder()
                .where(UploadCaptureDao.Properties.TaskId.eq(taskId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Both lists are notified because the update may have moved the task from one state group to
     * the other; a null task is ignored.
     */
    public void updateDownloadTask(DownloadTask downloadTask) {
        if (downloadTask != null) {
            DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
            downloadTaskDao.update(downloadTask);

            Uri downloadedUri = AppProvider.DownloadsUri.getUri("downloaded");
            Uri downloadingUri = AppProvider.DownloadsUri.getUri("downloading");
            context.getContentResolver().notifyChange(downloadedUri, null);
            context.getContentResolver().notifyChange(downloadingUri, null);
        }
    }

    /**
     * No uri notification is sent for upload tasks.
     */
    public void updateUploadTask(UploadTask task) {
        UploadTaskDao uploadTaskDao = daoSession.getUploadTaskDao();
        uploadTaskDao.update(task);
    }

    public void insertUploadTags(List<UploadTag> uploadTags) {
        if (uploadTags != null && !uploadTags.isEmpty()) {
            UploadTagDao uploadTagDao = daoSession.getUploadTagDao();
            uploadTagDao.insertInTx(uploadTags);
        }
    }

    /**
     * State 3 rows, with the same sortOrder and cursor rules as queryDownloadCursor.
     */
    public Cursor queryCompletedDownloads(String sortOrder) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        Cursor cursor = downloadTaskDao.queryBuilder()
                .where(DownloadTaskDao.Properties.State.eq(3))
                .orderRaw(sortOrder)
                .buildCursor()
                .query();

        return cursor;
    }

    /**
     * Cover captures across all upload tasks, not just one task's.
     */
    public List<UploadCapture> getCoverCaptures() {
        UploadCaptureDao uploadCaptureDao = daoSession.getUploadCaptureDao();
        de.greenrobot.dao.query.QueryBuilder<UploadCapture> builder = uploadCaptureDao.queryBuilder();
        builder.where(UploadCaptureDao.Properties.IsCover.eq(true));
        List<UploadCapture> list = builder.list();
        return list;
    }

    public void deleteUploadTags(long taskId) {
        UploadTagDao uploadTagDao = daoSession.getUploadTagDao();
        uploadTagDao.queryBuilder()
                .where(UploadTagDao.Properties.TaskId.eq(taskId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * The uri is chosen from the state held by the passed object, not re-read from the database,
     * so a stale object notifies the list its old state belongs to.
     */
    public void deleteDownloadTask(DownloadTask downloadTask) {
        DownloadTaskDao downloadTaskDao = daoSession.getDownloadTaskDao();
        downloadTaskDao.delete(downloadTask);

        Uri uri;
        if (downloadTask.getState() == 3) {
            uri = AppProvider.DownloadsUri.getUri("downloaded");
        } else {
            uri = AppProvider.DownloadsUri.getUri("downloading");
        }

        context.getContentResolver().notifyChange(uri, null);
    }

    public UploadTask getUploadTask(long taskId) {
        UploadTaskDao uploadTaskDao = daoSession.getUploadTaskDao();
        UploadTask task = uploadTaskDao.load(taskId);
        return task;
    }

    public List<UploadCapture> getUploadCaptures(long taskId) {
        UploadCaptureDao uploadCaptureDao = daoSession.getUploadCaptureDao();
        de.greenrobot.dao.query.QueryBuilder<UploadCapture> builder = uploadCaptureDao.queryBuilder();
        builder.where(UploadCaptureDao.Properties.TaskId.eq(taskId));
        List<UploadCapture> list = builder.list();
        return list;
    }

    public List<UploadTag> getUploadTags(long taskId) {
        UploadTagDao uploadTagDao = daoSession.getUploadTagDao();
        de.greenrobot.dao.query.QueryBuilder<UploadTag> builder = uploadTagDao.queryBuilder();
        builder.where(UploadTagDao.Properties.TaskId.eq(taskId));
        List<UploadTag> list = builder.list();
        return list;
    }

    /**
     * Deletes the task row by key, then its captures and tags by TaskId, as three separate
     * statements; an unknown taskId still clears any captures and tags carrying that id.
     */
    public void deleteUploadTask(long taskId) {
        UploadTaskDao uploadTaskDao = daoSession.getUploadTaskDao();
        uploadTaskDao.deleteByKey(taskId);

        UploadCaptureDao uploadCaptureDao = daoSession.getUploadCaptureDao();
        uploadCaptureDao.queryBuilder()
                .where(UploadCaptureDao.Properties.TaskId.eq(taskId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();

        UploadTagDao uploadTagDao = daoSession.getUploadTagDao();
        uploadTagDao.queryBuilder()
                .where(UploadTagDao.Properties.TaskId.eq(taskId))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }
}
