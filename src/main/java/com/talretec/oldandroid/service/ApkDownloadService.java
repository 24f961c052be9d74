/*
 * Runs on IntentService's worker thread, handling one intent at a time. onHandleIntent builds the
 * target file from the version extra, download streams the url into it, and only a completed
 * download goes on to the install intent. On failure the error is logged, the partial file is
 * removed and nothing is started.
 */
package com.talretec.oldandroid.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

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
        // Example: version "2.1" gives app_2.1.apk in the temp dir, and an existing file with that
        // name is overwritten.
        File apkFile = new File(DownloadStorage.getInstance().getTempDir(), "app_" + version + ".apk");
        try {
            download(url, apkFile);
        } catch (IOException e) {
            AsyncLogger.error(TAG, "apk download failed: " + e);
            // Removes the partly written file, so no truncated apk is left in the temp dir.
            apkFile.delete();
            return;
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        // a file:// uri would throw FileUriExposedException (target 24+): share it through the FileProvider
        Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service, and the read grant lets the
        // installer open the content uri.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }

    private void download(String url, File apkFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any code other than 200, e.g. 206 or 404, throws and so counts as a failed download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("http response code " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(apkFile);
            try {
                // Copies in 8 KB chunks until read returns -1; the inner finally closes both
                // streams even when a write fails.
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
