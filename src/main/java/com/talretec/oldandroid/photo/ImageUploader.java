/*
 * Uploads one local image file in two steps. First, a request queued through RequestManager under
 * the caller's tag fetches a bucket and a key. Then a background PutTask encrypts the file into
 * the cache dir and sends it with an HTTP PUT to the url built from them. The Callback gets
 * onSuccess with that url after a 2xx answer, and onFailure after a failed auth request, an
 * IOException or any other status code.
 */
package com.talretec.oldandroid.photo;

import android.content.Context;
import android.os.AsyncTask;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.ApiEndpoints;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.bean.ErrorMsg;
import com.talretec.oldandroid.bean.QcosImgAuthBean;
import com.talretec.oldandroid.network.ApiListener;
import com.talretec.oldandroid.network.ApiRequest;
import com.talretec.oldandroid.network.RequestManager;
import com.talretec.oldandroid.prefs.ServerInfo;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.oldandroid.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one local picture: image auth from the server, the file TEA-encrypted with the key Apper
 * decrypts images with, then a PUT to bucket/key under the website url. The callback gets that url.
 */
public class ImageUploader {

    public interface Callback {
        void onSuccess(String url);

        void onFailure();
    }

    private Context context;
    /**
     * Queued with the auth request, so that request sits under the owner's tag in RequestManager.
     */
    private Object requestTag;

    public ImageUploader(Context context, Object requestTag) {
        this.context = context;
        this.requestTag = requestTag;
    }

    public void upload(final String path, final Callback callback) {
        ApiRequest<QcosImgAuthBean> request = new ApiRequest<>(ApiEndpoints.imageAuthUrl(),
                QcosImgAuthBean.class, new ApiListener<QcosImgAuthBean>(context) {
            @Override
            protected void onSuccess(String url, QcosImgAuthBean response) {
                String uploadUrl = ServerInfo.getInstance().getWebsiteUrl() + response.bucket + "/" + response.key;
                // File reading, encryption and the PUT all run off the main thread in PutTask;
                // path only becomes a File here and is not checked.
                new PutTask(new File(path), uploadUrl, callback).execute();
            }

            @Override
            protected void onError(int errorType, String errorInfo) {
                // super runs first, so the listener's own error handling still happens before the
                // caller hears of the failure.
                super.onError(errorType, errorInfo);
                callback.onFailure();
            }

            @Override
            protected void onServerError(String url, ErrorMsg errorMsg) {
                super.onServerError(url, errorMsg);
                callback.onFailure();
            }
        });
        RequestManager.getInstance(context).addRequest(request, requestTag);
    }

    private class PutTask extends AsyncTask<Void, Void, Boolean> {
        private File file;
        private String url;
        private Callback callback;

        PutTask(File file, String url, Callback callback) {
            this.file = file;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            File encryptFile = null;
            HttpURLConnection connection = null;
            try {
                // Same key and rounds as the image decryption in Apper.
                TeaCrypto crypto = new TeaCrypto("KV4EDcCTCmeMwE8a".getBytes(), Limits.TEA_ROUNDS);
                // The encrypted copy is written to the cache dir and removed in the finally block
                // whether or not the PUT succeeds.
                encryptFile = crypto.encryptFile(file, context.getCacheDir());
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                byte[] data = FileUtils.readBytes(encryptFile);
                // Fixed-length streaming sends the body with the exact encrypted size as
                // Content-Length instead of buffering it inside the connection.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
                // Any 2xx counts as success, e.g. 200 or 201; 3xx, 4xx and 5xx give false.
                int code = connection.getResponseCode();
                return code >= 200 && code < 300;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (encryptFile != null) {
                    encryptFile.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPostExecute runs on the main thread, so the toast and both callbacks are delivered
            // there.
            if (success) {
                callback.onSuccess(url);
            } else {
                ToastUtils.show(R.string.image_uploader_failed);
                callback.onFailure();
            }
        }
    }
}
