/*
 * Splits one download task into 2 MB byte-range slices and keeps up to three DownloadThread
 * workers running, one per channel, each fetching a slice that is neither on disk nor held by a
 * live worker. Managers are cached per task id, so repeated getOrCreate calls for a task share one
 * channel map, one best-link record and one stall timer. start registers on EventBus, schedules a
 * stall check every 5 s, calls SliceMergeService, cancels any earlier workers and fills the free
 * channels. Each SliceFinishEvent fills channels again, and each stall check cancels quiet workers
 * before refilling. A link-invalid or file-finished event for the same task calls stop, which
 * cancels the workers, drops the timer and unregisters.
 */
package com.talretec.oldandroid.download;

import android.os.Handler;
import android.util.Log;

import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.event.DownloadLinkInvalidEvent;
import com.talretec.oldandroid.event.FileDownloadFinishEvent;
import com.talretec.oldandroid.event.SliceFinishEvent;
import com.talretec.oldandroid.util.AsyncLogger;
import com.talretec.oldandroid.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Keyed by task id, so this map holds at most one manager per task.
     */
    private static HashMap<Long, DownloadManager> instances = new HashMap<>();
    /**
     * Built with the constructing thread's looper; the timer posts stall checks here so
     * checkStalls runs on that thread, not on the Timer thread.
     */
    private Handler handler = new Handler();
    //下载通道
    private Map<Integer, DownloadThread> channels;
    //僵死检测定时器
    private Timer timer;
    //分片总个数
    private int sliceCount;
    private DownloadTask task;
    //最优链接
    private LinkInfo linkInfo;

    /**
     * Synchronized so two callers cannot build two managers for one id; when a manager exists, the
     * put stores the same instance again.
     */
    public static synchronized DownloadManager getOrCreate(DownloadTask task) {
        DownloadManager mgr = instances.get(task.getId());
        if (mgr == null) {
            mgr = new DownloadManager(task);
        }
        instances.put(task.getId(), mgr);
        return mgr;
    }

    /**
     * 判断分片是否处于活动状态
     */
    private boolean isSliceActive(int sliceId) {
        // True when a tracked thread holds this slice and is not in state 3; stopped threads left
        // in the map don't count, so their slice can be handed out again.
        boolean isActive = false;
        for (DownloadThread downloadThread : channels.values()) {
            if ((downloadThread.getSlice().getSliceId() == sliceId) && !downloadThread.isStopped()) {
                isActive = true;
                break;
            }
        }
        return isActive;
    }

    /**
     * 删除任务相关的所有文件(完整文件、零散分片文件、临时文件)
     */
    public static void deleteTaskFiles(DownloadTask task) {
        // Static, so a task's files can be removed without a manager: first the temp file, then
        // the task directory with every slice file in it.
        File tmpFile = DownloadStorage.getInstance().getTempFile(task);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        //删除分片文件
        File taskDir = DownloadStorage.getInstance().getTaskDir(task);
        if (taskDir.exists()) {
            FileUtils.deleteFile(taskDir);
        }
    }

    /**
     * 判断分片是否已下载
     */
    private boolean isSliceDownloaded(int sliceId) {
        // A slice counts as done only when a non-empty file named by its id exists in the task
        // directory, the name finishSliceFile renames a finished temp file to.
        File fileDir = DownloadStorage.getInstance().getTaskDir(task);
        File sliceFile = new File(fileDir, String.valueOf(sliceId));

        boolean isDownload = false;
        if (sliceFile.exists() && sliceFile.length() > 0) {
            isDownload = true;
        }
        return isDownload;
    }

    /**
     * 任务调度分配
     */
    private DownloadSlice createSlice(int channelId) {
        // The search starts one past the index SliceState reports as finished, or at 0 when it
        // reports -1.
        int leastId = 0;
        int finishId = new SliceState(task).getFinishedSliceIndex();
        if (finishId != -1) {
            leastId = finishId + 1;
        }

        int sliceId = -1;
        // Picks the lowest id with no slice file and no live thread; e.g. with slices 0 and 1 on
        // disk and slice 2 held by a running thread, slice 3 is chosen.
        for (int id = leastId; id < sliceCount; id++) {
            if (!isSliceDownloaded(id) && !isSliceActive(id)) {
                sliceId = id;
                break;
            }
        }

        if (sliceId == -1) {
            // null tells fillChannels that nothing is left to hand out, ending its loop.
            return null;
        }
        // 分片大小 2MB, 最后一个分片下载到文件末尾
        long startOffset = sliceId == 0 ? 0 : 2097152L * sliceId + 1;
        long endOffset = sliceId == sliceCount - 1 ? -1 : sliceId == 0 ? 2097152L
                : startOffset + 2097152L - 1;

        DownloadSlice slice = new DownloadSlice(sliceId, sliceCount);
        slice.setStartOffset(startOffset);
        slice.setEndOffset(endOffset);
        // Stored so logs and speed events can name the channel that ran the slice.
        slice.setChannelId(channelId);
        return slice;
    }

    /**
     * 计算把文件等分为多少份
     */
    private void calcSliceCount() {
        long size = task.getTotal_size();
        // Integer division, so the tail joins the last slice: 5242880 bytes give 2 slices, with
        // slice 1 running to the end. A file under 2097152 bytes is one slice, running to the end.
        sliceCount = Math.max(1, (int) (size / 2097152L));
        Log.d(TAG, "\u521d\u59cb\u5316\u4efb\u52a1\u7ba1\u7406\u5668,taskId:" + task.getId() + ", totalsize:" + task.getTotal_size() + " ,sliceCount:" + sliceCount);
    }

    private DownloadManager(DownloadTask task) {
        this.task = task;
        channels = new HashMap<>();
        linkInfo = new LinkInfo();
        // Needs task set first, since the slice count comes from its total size.
        calcSliceCount();
    }

    private void startStallCheck() {
        // The TimerTask runs on the Timer's own thread, so it only posts checkStalls to the
        // handler.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkStalls();
                    }
                });
            }
        };

        // A manager started again while running drops its earlier timer first.
        stopStallCheck();
        timer = new Timer();
        //定期运行
        timer.schedule(timerTask, 5000, 5000);
    }

    /**
     * Leaves the timer alone when none is set.
     */
    private void stopStallCheck() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A stall check the timer posted already is dropped as well.
        handler.removeCallbacksAndMessages(null);
    }

    private void checkStalls() {
        AsyncLogger.debug(TAG, "\u68c0\u67e5\u901a\u9053\u50f5\u6b7b,taskId=" + task.getId());
        // Cancelling sets a stalled thread to state 3, so findFreeChannel treats its channel as
        // free and the fillChannels call below can start a new thread there.
        for (DownloadThread downloadThread : channels.values()) {
            if (downloadThread.isStalled()) {
                AsyncLogger.debug(TAG, "\u4e0b\u8f7d\u7ebf\u7a0b\u50f5\u6b7b,taskId=" + task.getId() + ", channelId=" + downloadThread.getSlice().getChannelId());
                downloadThread.cancel();
            }
        }
        //新建线程
        fillChannels();
    }

    /**
     * 查找空闲通道
     */
    private int findFreeChannel() {
        // Returns the lowest channel from 0 to 2 that has no thread or a stopped one, or -1 when
        // all three are busy.
        int freeChannel = -1;
        //最多支持3个线程同时下载分片
        for (int channel = 0; channel < 3; channel++) {
            //通道处于空闲状态的3中情况:1.未创建 2.已停止 3.假死
            DownloadThread downloadThread = channels.get(channel);
            if (downloadThread == null || downloadThread.isStopped()) {
                freeChannel = channel;
                break;
            }
        }
        return freeChannel;
    }

    /**
     * 分配分片任务
     */
    private void fillChannels() {
        // Each pass puts the new thread into the map before the next createSlice, so isSliceActive
        // sees it and no slice goes to two channels; a new thread replaces any stopped one in that
        // channel.
        while (true) {
            int channelId = findFreeChannel();
            if (channelId == -1) {
                break;
            }
            DownloadSlice slice = createSlice(channelId);
            if (slice == null) {
                break;
            }
            // All workers share this manager's linkInfo, so a faster link found by one is used by
            // the next connection any of them opens.
            DownloadThread thread = new DownloadThread(task, slice, linkInfo);
            thread.start();
            channels.put(channelId, thread);
            AsyncLogger.debug(TAG, "\u6dfb\u52a0\u5206\u7247\u4efb\u52a1,taskId:" + task.getId() + ", sliceId:" + slice.getSliceId() + ", channelId:" + slice.getChannelId());
        }
    }

    public void start() {
        //注册Eventbus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        startStallCheck();
        SliceMergeService.startMerge(new DownloadSlice(-1, sliceCount), task);
        AsyncLogger.debug(TAG, "\u5f00\u59cb\u4efb\u52a1,taskId:" + task.getId());
        //释放所有线程资源
        for (DownloadThread thread : channels.values()) {
            thread.cancel();
            AsyncLogger.debug(TAG, "\u505c\u6b62\u901a\u9053: " + thread.getSlice().getChannelId());
        }
        // Cleared after cancelling so fillChannels sees all three channels free; threads resume
        // from their temp files.
        channels.clear();

        fillChannels();
    }

    /**
     * Cancels, clears, stops the timer, then unregisters; the manager stays cached, so start can
     * run again on it later.
     */
    public void stop() {
        AsyncLogger.debug(TAG, "\u505c\u6b62\u4efb\u52a1, taskId:" + task.getId());
        //取消所有通道
        for (DownloadThread thread : channels.values()) {
            thread.cancel();
            AsyncLogger.debug(TAG, "\u505c\u6b62\u901a\u9053,channelId:" + thread.getSlice().getChannelId());
        }
        channels.clear();
        stopStallCheck();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Every manager listens on the default bus, so each handler acts only on events for its own
     * task id; all run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DownloadLinkInvalidEvent event) {
        if (event.taskId == task.getId()) {
            AsyncLogger.debug(TAG, "\u4e0b\u8f7d\u94fe\u63a5\u5931\u6548\u4e8b\u4ef6,\u505c\u6b62\u4efb\u52a1");
            stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileDownloadFinishEvent event) {
        if (event.taskId == task.getId()) {
            AsyncLogger.debug(TAG, "\u6587\u4ef6\u4e0b\u8f7d\u5b8c\u6210\u4e8b\u4ef6,taskId:" + event.taskId + ",\u505c\u6b62\u4efb\u52a1");
            stop();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SliceFinishEvent event) {
        // The worker set itself to state 3 before posting, so its channel counts as free here.
        if (event.taskId == task.getId()) {
            AsyncLogger.debug(TAG, "\u5206\u7247\u4e0b\u8f7d\u5b8c\u6210,taskId:" + event.taskId + ", sliceId:" + event.sliceId + ",\u542f\u52a8\u4e0b\u4e00\u5206\u7247");
            fillChannels();
        }
    }

    /**
     * Best link so far: an empty link means none; size holds its bytes-per-second speed, and -1
     * means none, so the first finished slice always replaces it.
     */
    public class LinkInfo {
        private String link = "";
        private long size = -1;

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getSize() {
            return size;
        }

        /**
         * Called by a worker whose request on this link failed, so the next connection falls back
         * to the task's own download URL.
         */
        public void reset() {
            link = "";
            size = -1;
        }
    }

}
