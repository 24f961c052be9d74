/*
 * Keeps a download task's merge progress in its configuration file as two properties: the number
 * of invalid head bytes cut from slice 0 and the index of the last merged slice. Values are read
 * and written on every call, so separate instances for the same task see the same state.
 */
package com.talretec.oldandroid.download;

import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.util.FileProperties;

import java.io.File;

public class SliceState {

    private DownloadTask task;

    public SliceState(DownloadTask task) {
        this.task = task;
    }

    public int getHeadInvalidSize(){
         String value = FileProperties.readProperty(DownloadStorage.getInstance().getConfFile(task),"head_invalid_size");
        int size = 0;
        try {
            // Any value Integer.parseInt rejects, including null, leaves the size at 0.
            size = Integer.parseInt(value);
        } catch (NumberFormatException e) {}
        return size;
    }

    public boolean setHeadInvalidSize(int invalidSize) {
        return FileProperties.writeProperty(DownloadStorage.getInstance().getConfFile(task), "head_invalid_size",String.valueOf(invalidSize));
    }

    public int getFinishedSliceIndex() {
        String value = FileProperties.readProperty(DownloadStorage.getInstance().getConfFile(task),"finished_slice_index");
        int index = -1;
        try {
            index = Integer.parseInt(value);
        } catch (NumberFormatException e) {}
        File tempFile = DownloadStorage.getInstance().getTempFile(task);
        // A stored index becomes -1 when the temporary combined file is absent or empty, so
        // merging restarts at slice 0.
        if(index >= 0 && (!tempFile.exists() || tempFile.length() == 0))index = -1;
        return index;
    }

    public boolean setFinishedSliceIndex(int maxSliceIndex) {
        return FileProperties.writeProperty(DownloadStorage.getInstance().getConfFile(task),"finished_slice_index",String.valueOf(maxSliceIndex));
    }
}
