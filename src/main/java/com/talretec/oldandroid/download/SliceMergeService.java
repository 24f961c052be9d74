/*
 * Decrypts downloaded slices and writes them, strictly in index order, into one temporary file,
 * then moves the finished file into the download directory. startMerge queues an intent carrying
 * the slice and task, and because IntentService handles intents one at a time on a worker thread,
 * merges never overlap. onHandleIntent resumes at the slice after the one SliceState records as
 * finished, and mergeSlice goes on through later slices already on disk, stopping at the first gap
 * or failed write. After the last slice, onMergeComplete picks a free file name, renames the file
 * and notifies listeners through EventBus.
 */
package com.talretec.oldandroid.download;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.event.Download2ProgresssEvent;
import com.talretec.oldandroid.event.FileDownloadFinishEvent;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.util.AsyncLogger;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * 分片合并服务
 * 每合并一个分片完成就更新一次进展
 * 合并到最后一片时，分片全部合并完成
 * 这时表示该视频下载完成了
 * 从缓存目录将文件移到指定下载目录
 * 然后更新数据库中的任务状态
 */
public class SliceMergeService extends IntentService {

    /**
     * The string names the worker thread that IntentService starts.
     */
    public SliceMergeService() {
        super("SliceMergeService");
    }

    /**
     * 合并到进度
     * */
    private void mergeSlice(int progressSliceIndex, int allSliceCount, File combinFile, File cacheDirectory, DownloadTask downloadTask) {
        // Slice files are named by their index, for example cacheDirectory/3 for slice 3; if that
        // file is absent the chain stops, and a later intent resumes from this same index.
        File downloadSliceFile = new File(cacheDirectory, String.valueOf(progressSliceIndex));
        if (downloadSliceFile.exists()) {
            boolean merged = writeSlice(combinFile, downloadSliceFile, progressSliceIndex, downloadTask);

            if (merged) {
                // On success the finished index is recorded before either copy of the slice is
                // deleted, so a later run resumes after this slice instead of waiting for a file
                // that is already gone.
                AsyncLogger.debug("SliceMergeService", "分片合成成功,sliceIndex:" + progressSliceIndex);
                // 合成成功后，更新分片状态
                new SliceState(downloadTask).setFinishedSliceIndex(progressSliceIndex);
                // 删除被合并过的文件
                downloadSliceFile.delete();
                DownloadStorage.getInstance().getSegmentFile(downloadTask, progressSliceIndex).delete();

                // 分片完成－－》更改进度
                EventBus.getDefault().post(new Download2ProgresssEvent(downloadTask.getId()));

                // Indexes are zero-based: with allSliceCount 5, finishing index 4 makes 4 + 1 >= 5
                // and completes the file.
                if (progressSliceIndex + 1 >= allSliceCount) {
                    // 视频下载完成-》所有分片都选合并，而且成功了
                    // 这时候，需要把视频文件替换到指定位置
                    onMergeComplete(downloadTask, combinFile);
                } else {
                    // Each further slice adds one recursive call, so stack depth grows with the
                    // number of consecutive slices already on disk.
                    progressSliceIndex++;
                    // 否则，继续合并下一个分片
                    mergeSlice(progressSliceIndex, allSliceCount, combinFile, cacheDirectory, downloadTask);
                }
            } else {
                // A failed write leaves the finished index unchanged and the slice file in place,
                // so the same slice is tried again on the next intent.
                AsyncLogger.debug("SliceMergeService", "合并分片文件到目标文件失败,sliceIndex:" + progressSliceIndex);
            }
        }
    }

    /**
     * 视频文件已经完全下载了
     */
    private void onMergeComplete(DownloadTask downloadTask, File combinFile) {
        String saveName = downloadTask.getFilename();
        if(TextUtils.isEmpty(saveName)){
            // 默认是 xxxxxx.mp4  不然是 1-xxxxxx.mp4
            saveName = FileHasher.hash(downloadTask.getShare_link()) + ".mp4";
        }
        // Each collision prefixes the current name, so prefixes stack: if a.mp4 and 1-a.mp4 both
        // exist, the result is 2-1-a.mp4.
        int appendIndex = 1;
        while (new File(DownloadStorage.getInstance().getDownloadDir(), saveName).exists()) {
            saveName = appendIndex + "-" + saveName;
            appendIndex++;
        }
        downloadTask.setFilename(saveName);

        // 改名并且移到指定目录下
        File resultFile = new File(DownloadStorage.getInstance().getDownloadDir(), saveName);
        combinFile.renameTo(resultFile);
        AsyncLogger.debug("SliceMergeService", "文件完成下载,路径:" + resultFile.getAbsolutePath());
        UploadDbManager.getInstance(AppContext.context).updateDownloadState(downloadTask.getId(), 3);
        DownloadManager.deleteTaskFiles(downloadTask);
        // 通知ui更新
        EventBus.getDefault().post(new FileDownloadFinishEvent(downloadTask.getId()));
    }

    /**
     * The extras keys slice_model and download_task must match the ones onHandleIntent reads, and
     * both objects are read back with getSerializableExtra.
     */
    public static void startMerge(DownloadSlice downloadSlice, DownloadTask downloadTask) {
        Intent intent = new Intent(AppContext.context, SliceMergeService.class);
        intent.putExtra("slice_model", downloadSlice);
        intent.putExtra("download_task", downloadTask);
        AppContext.context.startService(intent);
    }

    // 2097152是2M
    private boolean writeSlice(File combinFile, File downloadSliceFile, int sliceIndex, DownloadTask downloadTask) {
        // Slices whose secret key is 64 characters long only get their head XORed, others are
        // fully decrypted; the result is then written at a position derived from the slice index
        // and the 2097152-byte slice size.
        boolean written = false;
        byte[] bytes = FileUtils.readBytes(downloadSliceFile);
        // An unreadable or empty slice file counts as a failed merge, so the slice stays on disk
        // and is retried later.
        if (bytes == null || bytes.length == 0) return false;
        byte[] decrypted;
        if(downloadTask.getSecret_key()!=null&&downloadTask.getSecret_key().length()==64){
            decrypted = applyHeadXor(sliceIndex, downloadTask, bytes);
        }else{
            decrypted = decryptSlice(sliceIndex, downloadTask, bytes);
        }
        if (decrypted == null || decrypted.length == 0) {
            return false;
        }

        SliceState sliceState = new SliceState(downloadTask);

        int headInvalidSize = sliceState.getHeadInvalidSize();
        long seek;
        // Slice 0 already has its invalid head trimmed, so it starts at byte 0, and later slices
        // are shifted back by the same amount; for example, with headInvalidSize 5, slice 2 seeks
        // to 2097152 * 2 + 1 - 5 = 4194300.
        if (sliceIndex == 0) {
            seek = 0;
        } else {
            // When no head size was stored, getHeadInvalidSize returns 0 and slice 1 lands at
            // 2097153.
            seek = 2097152L * sliceIndex + 1 - headInvalidSize;
        }
        RandomAccessFile accessFile = null;
        try {
            // Mode rw creates the file if needed and never truncates it, so slices written earlier
            // stay in place and a slice can be written past the current end.
            accessFile = new RandomAccessFile(combinFile, "rw");
            accessFile.seek(seek);
            accessFile.write(decrypted);
            written = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            written = false;
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return written;
    }

    private byte[] applyHeadXor(int sliceIndex, DownloadTask downloadTask, byte[] bytes) {
        if (sliceIndex == 0) {
            byte[] key = ByteStringCodec.decode(downloadTask.getSecret_key());
            // Only the first 512 bytes of slice 0 are changed, with key bytes repeating every 16
            // positions; every later slice is returned unchanged.
            int shift = 512;
            // Requires 512 to be a whole multiple of the decoded key length.
            if (shift % key.length != 0) throw new RuntimeException("待加密的位数不正确");
            for (int i = 0; i < shift; i++) {
                bytes[i] ^= key[i % 16];
            }
        }
        return bytes;
    }

    private byte[] decryptSlice(int sliceIndex, DownloadTask downloadTask, byte[] bytes) {
        int headInvalidSize = 0;
        int sliceOffset = 0;
        byte[] key = ByteStringCodec.decode(downloadTask.getSecret_key());
        // Slices are decrypted in chunks of at most this buffer's 262144 bytes.
        byte[] buff = new byte[262144];
        TeaCrypto crypto = new TeaCrypto(key, Limits.TEA_ROUNDS);
        if (sliceIndex == 0) {
            // bytes[0] gives how many extra head bytes to drop: with bytes[0] = 4, headInvalidSize
            // is 5, covering this count byte, which is never decrypted, plus four more. As a
            // signed byte, a value above 127 reads as negative and then nothing is trimmed.
            headInvalidSize = bytes[0] + 1;
            SliceState sliceState = new SliceState(downloadTask);
            // Saved because every later slice reads this size in writeSlice to compute its write
            // position, which is why slice 0 must be merged first.
            sliceState.setHeadInvalidSize(headInvalidSize);
            // 跳过第一位字节
            sliceOffset++;
        }

        while (sliceOffset < bytes.length) {
            // bufferSize is the count of bytes left, capped at the buffer length; with 600000
            // bytes after the offset, the chunks are 262144, 262144 and 75712.
            int bufferSize = bytes.length - sliceOffset;
            if (bufferSize >= buff.length) {
                bufferSize = buff.length;
            }
            // 每次解密整个缓冲区，只取回有效长度
            System.arraycopy(bytes, sliceOffset, buff, 0, bufferSize);
            // On a short last chunk, buff still holds bytes from the previous chunk (or zeros on
            // the first pass) past bufferSize; they are decrypted too but not copied back.
            System.arraycopy(crypto.decryptBytes(buff), 0, bytes, sliceOffset, bufferSize);
            sliceOffset += bufferSize;
        }
        if (headInvalidSize > 0) {
            // Drops the count byte and the invalid head, so slice 0's output is headInvalidSize
            // bytes shorter than its file.
            bytes = Arrays.copyOfRange(bytes, headInvalidSize, bytes.length);
        }
        return bytes;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without these extras yields null here, and the log call below then throws a
        // NullPointerException.
        DownloadSlice downloadSlice = (DownloadSlice) intent.getSerializableExtra("slice_model");
        DownloadTask downloadTask = (DownloadTask) intent.getSerializableExtra("download_task");
        AsyncLogger.debug("SliceMergeService", "收到新的分片下载消息,taskId:" + downloadTask.getId() + " ,sliceId:" + downloadSlice.getSliceId());
        SliceState sliceState = new SliceState(downloadTask);

        //合并也是顺序合并
        final int completedSliceIndex = sliceState.getFinishedSliceIndex();
        // A finished index of -1 (nothing merged yet, or the temp file absent or empty) makes
        // merging start at slice 0.
        File combinFile = DownloadStorage.getInstance().getTempFile(downloadTask);
        File slicesDirectory = DownloadStorage.getInstance().getTaskDir(downloadTask);
        // Apart from logging, the incoming slice only supplies the total slice count; merging
        // starts from the recorded index, so one intent also merges any earlier slices that
        // arrived out of order.
        mergeSlice(completedSliceIndex + 1, downloadSlice.getSliceCount(), combinFile, slicesDirectory, downloadTask);
    }
}
