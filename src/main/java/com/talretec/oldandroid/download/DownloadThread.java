/*
 * Downloads one slice into its own temp file with one HTTP Range request, resuming from the temp
 * file's current length. run opens a connection on the shared best link or the task's URL, then
 * downloadSlice checks for 206, streams into the file and posts speed events about once a second.
 * On a full read it renames the temp file to the slice file, hands it to SliceMergeService and
 * posts SliceFinishEvent. A 403 whose JSON body carries an expiry or not-logged-in code posts
 * DownloadLinkInvalidEvent and clears the stored URL. state and lastResponseTime are read from the
 * manager's thread to spot stopped and stalled workers.
 */
package com.talretec.oldandroid.download;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.talretec.oldandroid.activity.SettingActivity;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.bean.BaiduLinkExpireBean;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.event.Download2SpeedEvent;
import com.talretec.oldandroid.event.DownloadLinkInvalidEvent;
import com.talretec.oldandroid.event.SliceFinishEvent;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.prefs.LinkConfig;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.util.AsyncLogger;
import com.talretec.oldandroid.util.FileSizeFormatter;
import com.talretec.oldandroid.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class DownloadThread extends Thread {

    private static final String TAG = DownloadThread.class.getSimpleName();

    private DownloadSlice slice;
    private DownloadTask task;
    /**
     * volatile because cancel and isStopped run on the manager's thread while the download loop
     * reads it on this thread.
     */
    private volatile int state;//线程运行状态: 1初始化完成, 2运行中, 3已停止
    private DownloadManager.LinkInfo linkInfo;//最优链接
    private String url;
    /**
     * Bytes already in the temp file; added to the slice start in the Range header and used as the
     * write position.
     */
    private long resumeOffset = 0;//断点续传的偏移量
    private File tempFile;
    private HttpURLConnection connection;
    /**
     * Stays 0 until downloadSlice begins, and isStalled ignores 0, so a thread still inside
     * openConnection is never reported stalled.
     */
    private long lastResponseTime = 0;//用来监测线程是否假死

    public DownloadThread(DownloadTask task, DownloadSlice slice, DownloadManager.LinkInfo linkInfo) {
        this.task = task;
        this.linkInfo = linkInfo;//最优链接
        // Checked before use, since the temp file path comes from the slice id.
        if (slice == null) {
            throw new RuntimeException("\u5f85\u4e0b\u8f7d\u7684\u5206\u7247\u6570\u636e\u6709\u8bef");
        }
        this.slice = slice;
        //初始化临时文件
        tempFile = DownloadStorage.getInstance().getSegmentFile(task, this.slice.getSliceId());
        state = 1;//初始化完成
    }

    /**
     * 简单计速器
     */
    class SpeedMeter {
        long windowStart;//起始时间
        long windowBytes;

        SpeedMeter(long windowStart, long windowBytes) {
            this.windowStart = windowStart;
            this.windowBytes = windowBytes;
        }

        /**
         * Reports only after more than 1000 ms, then opens a new window; e.g. 524288 bytes over
         * 1250 ms gives 524288*1000/1250 = 419430 bytes/s.
         */
        public void reportSpeed() {
            long now = System.currentTimeMillis();
            int duration = (int) (now - windowStart);
            if (duration > 1000) {
                // 计算速度字节每秒 byte/s
                long speed = windowBytes * 1000 / (duration);
                EventBus.getDefault().post(new Download2SpeedEvent(task.getId(), slice.getChannelId(), speed));
                windowStart = now;
                windowBytes = 0;
            }
        }

        public void setWindowBytes(long windowBytes) {
            this.windowBytes = windowBytes;
        }

        public long getWindowBytes() {
            return this.windowBytes;
        }
    }

    /**
     * 简单下载速度测试器,用来测试最优链接
     */
    class ByteCounter {
        long startTime;
        long bytes;

        ByteCounter(long startTime, long bytes) {
            this.startTime = startTime;
            this.bytes = bytes;
        }

        /**
         * Averages over the whole slice; e.g. 2097152 bytes in 4000 ms gives 524288 bytes/s.
         */
        public long getSpeed() {
            long now = System.currentTimeMillis();
            int duration = (int) (now - startTime);
            // 容错
            if (duration <= 0) {
                return 0l;
            }
            return bytes * 1000 / duration;
        }

        public void setBytes(long bytes) {
            this.bytes = bytes;
        }

        public long getBytes() {
            return this.bytes;
        }
    }

    /**
     * Marks the thread stopped, and if the failing URL is the shared best link, clears it so later
     * connections stop using it.
     */
    private void logError(Exception ex, String logStr) {
        state = 3;
        if (!TextUtils.isEmpty(url) && url.equals(linkInfo.getLink())) {
            linkInfo.reset();
        }
        if (ex != null) {
            ex.printStackTrace();
        }
        Log.d(TAG, logStr);
    }

    private void downloadSlice(HttpURLConnection connection) {
        //更新响应时间,用来监测线程是否假死
        lastResponseTime = System.currentTimeMillis();
        int code = 0;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            logError(e, "\u83b7\u53d6response code\u5931\u8d25");
            return;
        }
        //分片请求应返回206
        if (code != 206) {
            // Any status but 206, including a 200 carrying the whole file, ends this try without
            // writing; logError sets state 3, so a later fill can reuse the channel.
            logError(null, "http response code\u5f02\u5e38,code=" + code);
            if (code == 403) {
                // Only a 403 body is read; the two checks parse it as JSON and compare its error
                // code.
                String errBody = StreamUtils.readString(connection.getErrorStream());
                boolean clearCookies = isAccessDenied(errBody);
                if (isLinkExpired(errBody) || clearCookies) {
                    // Makes the manager for this task stop every channel; the download URL stored
                    // in the database is then emptied, so a new link has to be fetched.
                    EventBus.getDefault().post(new DownloadLinkInvalidEvent(task.getId()));
                    //update db
                    DownloadTask dbTask = UploadDbManager.getInstance(AppContext.context).getDownloadTask(task.getId());
                    dbTask.setDownload_url("");
                    UploadDbManager.getInstance(AppContext.context).updateDownloadTask(dbTask);
                    ToastUtils.show("\u4e0b\u8f7d\u94fe\u63a5\u5df2\u5931\u6548\uff0c\u70b9\u51fb\u91cd\u65b0\u83b7\u53d6");
                    if (clearCookies) {
                        SettingActivity.clearWebCookies();
                    }
                }
            } else {
                try {
                    AsyncLogger.debug(TAG, connection.getResponseMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            connection.disconnect();
            return;
        }

        //保存文件名
        String contentDisposition = connection.getHeaderField("Content-Disposition");
        // Stores the name without its last extension or quotes, e.g. attachment;
        // filename="a.b.mp4" gives a.b, and filename="a" gives a.
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.indexOf("filename=") != -1) {
            String fileName = contentDisposition.split("filename=")[1].trim();
            int dot = fileName.lastIndexOf(".");
            fileName = (dot == -1 ? fileName : fileName.substring(0, dot)).replace("\"", "");
            UploadDbManager.getInstance(AppContext.context).updateDownloadFilename(task.getId(), fileName);
        }

        RandomAccessFile outFile = null;
        BufferedInputStream in = null;

        byte[] buffer = new byte[256 * 1024];
        try {
            // "rw" opens or creates the temp file; seeking to resumeOffset writes after bytes kept
            // from an earlier try, matching the Range start.
            outFile = new RandomAccessFile(tempFile, "rw");
            outFile.seek(resumeOffset);
            in = new BufferedInputStream(connection.getInputStream());
            int n = 0;
            long now = System.currentTimeMillis();

            SpeedMeter meter = new SpeedMeter(now, 0);
            ByteCounter counter = new ByteCounter(now, 0);
            // state is checked after each read, so cancel stops writing at the next chunk; a
            // blocked read is ended by the disconnect that cancel starts.
            while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                //更新收取数据的时间，用来监测线程是否假死
                lastResponseTime = System.currentTimeMillis();
                //当停止标志置位时停止继续下载分片
                if (state == 3) {
                    AsyncLogger.debug(TAG, "\u68c0\u6d4b\u5230\u7ebf\u7a0b\u505c\u6b62\u6807\u5fd7,\u4e2d\u65ad\u4e0b\u8f7d, channelID:" + slice.getChannelId() + ",thread:" + Thread.currentThread().toString());
                    break;
                }
                outFile.write(buffer, 0, n);
                //更新计速器状态
                counter.setBytes(counter.getBytes() + n);
                meter.setWindowBytes(meter.getWindowBytes() + n);
                meter.reportSpeed();
            }
            // 分片下载结束,若下载速度大于之前链接测速的结果, 修改该链接为最优链接
            if (n == -1) {
                // n is -1 only when the stream ended, not when the loop broke on state 3, so a
                // cancelled slice leaves its partial data in the temp file for resuming.
                long downloadSpeed = counter.getSpeed();
                if (downloadSpeed > linkInfo.getSize()) {
                    // The address read back from the connection is stored, which after followed
                    // redirects is the final one.
                    String optimalLink = connection.getURL().toString();
                    String speed = FileSizeFormatter.format(downloadSpeed) + "/s";
                    AsyncLogger.debug(TAG, "\u66f4\u4f18\u94fe\u63a5\u901f\u5ea6:" + speed + ", Link: " + optimalLink);
                    linkInfo.setLink(optimalLink);
                    linkInfo.setSize(downloadSpeed);
                }

                //重命名临时文件
                String slicePath = finishSliceFile();
                if (!TextUtils.isEmpty(slicePath)) {
                    slice.setUrl(slicePath);
                    SliceMergeService.startMerge(slice, task);
                    // Set before posting, so the manager's fillChannels on SliceFinishEvent
                    // already counts this channel as free.
                    state = 3;
                    EventBus.getDefault().post(new SliceFinishEvent(task.getId(), slice.getSliceId()));
                }
            }
        } catch (IOException ex) {
            logError(ex, "\u8bfb\u53d6\u6570\u636e\u5f02\u5e38");
        } finally {
            // Either stream may be null if opening failed; each close error is caught and printed.
            try {
                in.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                outFile.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 判断是否链接已过期
     */
    private boolean isLinkExpired(String body) {
        // False for an empty or non-JSON body; true only when the error code equals one of the two
        // expiry codes.
        boolean isLinkExpired = false;
        if (!TextUtils.isEmpty(body)) {
            try {
                com.google.gson.Gson parser = new com.google.gson.Gson();
                BaiduLinkExpireBean bean = parser.fromJson(body, BaiduLinkExpireBean.class);
                if (bean.getError_code() == BaiduLinkExpireBean.EXPIRE_CODE || bean.getError_code() == BaiduLinkExpireBean.EXPIRE_CODE2) {
                    isLinkExpired = true;
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return isLinkExpired;
    }

    /**
     * 判断是否无权限
     */
    private boolean isAccessDenied(String body) {
        // True only for the not-logged-in code; the caller then also clears web cookies.
        boolean isAccessDenied = false;
        if (!TextUtils.isEmpty(body)) {
            try {
                com.google.gson.Gson parser = new com.google.gson.Gson();
                BaiduLinkExpireBean bean = parser.fromJson(body, BaiduLinkExpireBean.class);
                if (bean.getError_code() == BaiduLinkExpireBean.NOLOGIN_CODE) {
                    isAccessDenied = true;
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return isAccessDenied;
    }

    /**
     * 临时文件重命名
     */
    private String finishSliceFile() {
        // The empty string signals failure to downloadSlice.
        String absolPath = "";
        File taskDir = DownloadStorage.getInstance().getTaskDir(task);
        // Named by the slice id in the task directory, the same file isSliceDownloaded checks.
        File sliceFile = new File(taskDir, SliceFileNames.getSliceFileName(slice));
        // 分片已存在时不覆盖
        if ((!sliceFile.exists() || sliceFile.length() <= 0) && tempFile.renameTo(sliceFile)) {
            absolPath = sliceFile.getAbsolutePath();
        }
        return absolPath;
    }

    private HttpURLConnection openConnection() {
        // Prefers the shared best link when set, else the task's URL; url is kept so logError can
        // tell whether the failing link is the shared one.
        if (!TextUtils.isEmpty(linkInfo.getLink())) {
            url = linkInfo.getLink();
        } else {
            url = task.getDownload_url();
        }

        //获取所有相关Cookie
        String cookieStr = CookieManager.getInstance().getCookie(url);
        // Logs only whether a cookie exists, never its value.
        AsyncLogger.info("cookie", url + "\n => " + (TextUtils.isEmpty(cookieStr) ? "(empty)" : "(set)"));

        URL urlObj = null;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            logError(e, "URL\u5f02\u5e38:" + (urlObj == null ? "" : urlObj.toString()));
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) urlObj.openConnection();
        } catch (IOException e) {
            logError(e, "\u5efa\u7acbTCP\u8fde\u63a5\u5931\u8d25");
            return null;
        }
        //设置请求相关参数
        connection.setInstanceFollowRedirects(true);
        // No read timeout is set, so a transfer that goes silent is caught by the stall check
        // instead.
        connection.setConnectTimeout(8000);//8s
        connection.setUseCaches(false);
        //设置请求UA
        connection.setRequestProperty("User-Agent", LinkConfig.getInstance().getDownloadUa());
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestProperty("Accept-Language", "zh-CN,en-US;q=0.8");
        connection.setRequestProperty("X-Requested-With", "");
        connection.setRequestProperty("Referer", task.getShare_link());
        connection.setRequestProperty("Cookie", cookieStr);

        //分配下载区间
        String range = "bytes=" + String.valueOf(slice.getStartOffset() + resumeOffset)
                + "-"
                + (slice.getEndOffset() == -1 ? "" : String.valueOf(slice.getEndOffset()));
        // E.g. slice 1 resumed after 100000 bytes sends bytes=2197153-4194304; the last slice
        // sends an open range ending in a dash.
        connection.setRequestProperty("Range", range);
        //发送请求
        try {
            connection.connect();
        } catch (IOException e) {
            logError(e, "\u53d1\u9001http\u8fde\u63a5\u5931\u8d25");
            return null;
        }
        return connection;
    }

    public DownloadSlice getSlice() {
        return slice;
    }

    /**
     * The disconnect runs on a new thread so the caller does not wait on it; an exception from it,
     * including one thrown when no connection has been opened yet, is swallowed.
     */
    public void cancel() {
        state = 3;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    public boolean isStopped() {
        if (this.state == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查线程是否假死
     */
    public boolean isStalled() {
        // True only for a running thread whose last response is over 5000 ms old; with the manager
        // checking every 5 s, a stall is noticed within about 10 s.
        boolean isStall = false;
        if (!isStopped()) {
            AsyncLogger.debug(TAG, "\u901a\u9053" + slice.getChannelId() + "\u6700\u540e\u54cd\u5e94\u95f4\u9694: " + (System.currentTimeMillis() - lastResponseTime) + "(ms)");
            if (lastResponseTime > 0 && System.currentTimeMillis() - lastResponseTime > 5000) {
                AsyncLogger.debug(TAG, "\u901a\u9053" + slice.getChannelId() + "\u50f5\u6b7b\u4e86!");
                isStall = true;
            }
        } else {
            AsyncLogger.debug(TAG, "\u901a\u9053:" + slice.getChannelId() + ",\u5df2\u505c\u6b62\u3002");
        }
        return isStall;
    }

    @Override
    public void run() {
        // Does nothing here, as the thread was built without a Runnable.
        super.run();
        // A thread cancelled before it ran stays stopped.
        if (state == 3) {
            return;
        }
        state = 2;

        //设置断点续传
        if (tempFile.exists() && tempFile.length() > 0) {
            // A non-empty temp file from an earlier try sets the resume point to its length.
            resumeOffset = tempFile.length();
        }
        connection = openConnection();
        if (connection != null) {
            downloadSlice(connection);
        }
        // Reached on every return from downloadSlice and on a failed connection, so the channel is
        // always freed.
        state = 3;
    }

}
