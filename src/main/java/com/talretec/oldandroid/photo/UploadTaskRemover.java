/*
 * Removes an upload task in two steps: it deletes the task's work directory from disk when the row
 * exists, then deletes the row with its captures and tags through UploadDbManager.
 */
package com.talretec.oldandroid.photo;

import android.content.Context;

import com.talretec.oldandroid.db.UploadTask;
import com.talretec.oldandroid.util.FileUtils;

import java.io.File;

public class UploadTaskRemover {
    private Context context;

    public UploadTaskRemover(Context context) {
        this.context = context;
    }

    public void removeUploadTask(long taskId) {
        UploadDbManager dbManager = UploadDbManager.getInstance(context);
        UploadTask task = dbManager.getUploadTask(taskId);
        if (task != null) {
            FileUtils.deleteFile(new File(task.getWork_dir()));
        }
        dbManager.deleteUploadTask(taskId);
    }
}
