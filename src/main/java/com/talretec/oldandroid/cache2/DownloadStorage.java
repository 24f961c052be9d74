/*
 * Maps download tasks and app purposes to locations under a sampleapp folder on external storage,
 * creating folders on demand. One lazily built instance holds the root, and each directory getter
 * recreates its folder if it is missing. Per-task names come from hashing the task's share link,
 * so one link always yields the same temp file, segment folder and config file in the download
 * folder.
 */
package com.talretec.oldandroid.cache2;

import android.content.Context;
import android.os.Environment;

import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.util.FileHasher;

import java.io.File;
import java.io.IOException;

public class DownloadStorage {

    private static DownloadStorage instance;
    private File rootDir;
    private Context context;

    private DownloadStorage(){
        this.context = AppContext.context;
        rootDir = new File(Environment.getExternalStorageDirectory() , "sampleapp");
        if(!rootDir.exists()){
            rootDir.mkdirs();
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized DownloadStorage getInstance(){
        if(instance == null){
            instance = new DownloadStorage();
        }
        return instance;
    }

    /**
     * Only builds the path and creates nothing; a link hashing to H gives download/H.tmp.
     */
    public File getTempFile(DownloadTask downloadTask){
        String hash = FileHasher.hash(downloadTask.getShare_link());
        String fileName = hash + ".tmp";
        return new File(getDownloadDir() , fileName);
    }

    /**
     * Segment files live in the task's folder and are named by index, so segment 3 is .H/3.tmp.
     */
    public File getSegmentFile(DownloadTask downloadTask , int seg){
        File taskDir = getTaskDir(downloadTask);
        String fileName = String.valueOf(seg) + ".tmp";
        return new File(taskDir , fileName);

    }

    public File getRootDir(){
        return rootDir;
    }

    /**
     * A plain mkdir is enough here because getDownloadDir has just made the parent; the leading
     * dot hides the folder in Unix-style listings.
     */
    public File getTaskDir(DownloadTask task){
        String hash = FileHasher.hash(task.getShare_link());
        String dirName = "." + hash;
        File temp = new File(getDownloadDir() , dirName);
        if(!temp.exists()){
            temp.mkdir();
        }
        return temp;
    }

    public File getLogDir(){
        File temp = new File(getRootDir() , "logs");
        if(!temp.exists()){
            temp.mkdirs();
        }
        return temp;
    }

    /**
     * Unlike the other task paths, this creates an empty file; a creation failure is only printed,
     * and the File is still returned.
     */
    public File getConfFile(DownloadTask downloadTask){
        String hash = FileHasher.hash(downloadTask.getShare_link());
        String fileName = "." + hash + ".conf";
        File file = new File(getDownloadDir() , fileName);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public File getTempDir(){
        File temp = new File(getRootDir() , "temp");
        if(!temp.exists()){
            temp.mkdirs();
        }
        return temp;
    }

    public File getPublishDir(){
        File temp = new File(getRootDir() , "fabu");
        if(!temp.exists()){
            temp.mkdirs();
        }
        return temp;
    }

    public File getDownloadDir(){
        File temp = new File(getRootDir() , "download");
        if(!temp.exists()){
            temp.mkdirs();
        }
        return temp;
    }

    /**
     * Gives a path string built from the root folder's name, /sampleapp/download, not the absolute
     * location.
     */
    public String getDownloadPath(){
        return "/" + getRootDir().getName()+ "/" + "download";
    }
}
