package com.talretec.oldandroid.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.util.AsyncLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update apk named by the "url" extra into the temp dir as app_<version>.apk, then
 * opens the installer on it.
 */
public class ApkDownloadService extends IntentService {

    private static final String TAG = "ApkDownloadService";

    public ApkDownloadService() {
        super("ApkDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        String version = intent.getStringExtra("version");
        File apkFile = new File(DownloadStorage.getInstance().getTempDir(), "app_" + version + ".apk");
        try {
            download(url, apkFile);
        } catch (IOException e) {
            AsyncLogger.error(TAG, "apk download failed: " + e);
            apkFile.delete();
            return;
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }

    private void download(String url, File apkFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http response code " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apkFile);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
