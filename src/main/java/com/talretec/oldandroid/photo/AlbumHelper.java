/*
 * Reads the device media store through the Context given at construction: images grouped into
 * buckets, videos newest first, and maps from media ids to thumbnail file paths. Image thumbnails
 * come from existing thumbnail rows. Video thumbnails are rendered by the media store and written
 * as JPEG files into DownloadStorage's temp directory. The methods share no state besides the
 * context, so they can be called in any order; getVideoThumbnails takes a video list such as the
 * one loadVideos returns.
 */
package com.talretec.oldandroid.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.util.AsyncLogger;
import com.talretec.oldandroid.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumHelper {
    private Context context;

    public AlbumHelper(Context context) {
        this.context = context;
    }

    /**
     * 获取视频缩略图
     *
     * @param videoId videoId
     * @return 返回图片路径
     */
    private String saveVideoThumbnail(long videoId) {
        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        // RGB_565 needs 2 bytes per pixel instead of ARGB_8888's 4, and JPEG output keeps no alpha
        // channel anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // MINI_KIND asks for the larger of the media store's thumbnail sizes, and the call may
        // block while a missing thumbnail is generated.
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, videoId, MediaStore.Video.Thumbnails.MINI_KIND, options);
        // A video the media store makes no thumbnail for gets an empty path, as a failed write does.
        if (bitmap == null) {
            return "";
        }
        // The file is named by FileUtils.generateFileName inside the temp dir; nothing here looks
        // for an earlier thumbnail of the same video.
        String path = FileUtils.generateFileName();
        File f = new File(DownloadStorage.getInstance().getTempDir(), path);

        try {
            FileOutputStream outputStream = new FileOutputStream(f);
            // JPEG quality 80 of 100; the stream is closed before the path is returned, so the
            // file is complete for whoever reads it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();
            return f.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            AsyncLogger.error("AlbumHelper", e.getMessage());
            // IO failures are logged and give the same result as a missing bitmap, so callers
            // cannot tell the two cases apart.
            return "";
        }
    }

    /***
     * 查询在单个相簿缩略图中查询后的缩略图文件
     *
     * @param kind 为1时查询 MediaStore.Images.Thumbnails.MINI_KIND 类型的原始缩略图；
     *             为3时查询 MediaStore.Images.Thumbnails.MICRO_KIND 类型的原始缩略图
     * @return 返回 image_id 和缩列图文件路径的对应map
     */
    private HashMap<String, String> queryThumbnails(int kind) {
        HashMap<String, String> thumbnails = new HashMap<>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA };
        // The kind argument filters the external thumbnail table, so the map only holds rows of
        // that one size.
        Cursor thumbnailCursor = MediaStore.Images.Thumbnails.queryMiniThumbnails(cr,
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, kind, projection);
        boolean moveNext = thumbnailCursor.moveToFirst();
        while (moveNext) {
            int imageId = thumbnailCursor.getInt(thumbnailCursor
                    .getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
            int dataColumn = thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            // Keys are the source image id as a decimal string, the same form as ImageInfo ids
            // from loadImageBuckets; when two rows share an image id the later row's path wins.
            thumbnails.put("" + imageId, thumbnailCursor.getString(dataColumn));
            moveNext = thumbnailCursor.moveToNext();
        }
        thumbnailCursor.close();
        return thumbnails;
    }

    /**
     * 按相簿分组加载图片
     *
     * @return 返回 bucket_id 和相簿的对应map
     */
    public HashMap<String, AlbumBucket> loadImageBuckets() {
        HashMap<String, AlbumBucket> map = new HashMap<>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.PICASA_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Descending DATE_MODIFIED order means each bucket's list, filled in cursor order, starts
        // with its most recently modified image.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        boolean moveNext = cursor.moveToFirst();
        while (moveNext) {
            int photoIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int photoBucketDisplayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int photoBucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            String sImageId = cursor.getString(photoIndex);
            String sPath = cursor.getString(photoPathIndex);
            String bucketName = cursor.getString(photoBucketDisplayNameIndex);
            String bucketId = cursor.getString(photoBucketIdIndex);

            // ImageInfo gets the id and path; selected stays at its default 0.
            ImageInfo info = new ImageInfo();
            info.setId(sImageId);
            info.setPath(sPath);
            AlbumBucket bucket = map.get(bucketId);
            // The first row seen for a bucket id creates the bucket, so the name comes from that
            // bucket's newest image; HashMap keeps no order between buckets.
            if (bucket == null) {
                bucket = new AlbumBucket();
                bucket.setImages(new ArrayList<ImageInfo>());
                bucket.setName(bucketName);
                map.put(bucketId, bucket);
            }
            bucket.getImages().add(info);
            moveNext = cursor.moveToNext();
        }
        cursor.close();
        return map;
    }

    /**
     * 得到视频缩略图
     *
     * @param videos videos
     * @return 返回 video_id 和缩列图文件路径的对应map
     */
    public Map<Long, String> getVideoThumbnails(List<VideoInfo> videos) {
        Map<Long, String> video_thumbnail = new HashMap<>();
        // Null or empty input returns an empty map without touching the media store.
        if (videos == null || videos.size() == 0) {
            return video_thumbnail;
        }

        for (VideoInfo info : videos) {
            // Each video costs one thumbnail render and one file write. A failed video still gets
            // an entry holding saveVideoThumbnail's failure result, and a duplicate id is rendered
            // again with its last path kept.
            String filename = saveVideoThumbnail(info.getId());
            video_thumbnail.put(info.getId(), filename);
        }

        return video_thumbnail;
    }

    /**
     * 得到图片缩略图，优先查询 MICRO_KIND，未找到时查询 MINI_KIND
     *
     * @return 返回 image_id 和缩列图文件路径的对应map
     */
    public HashMap<String, String> getImageThumbnails() {
        HashMap<String, String> matchOriginImageId_thumbnailPath = queryThumbnails(MediaStore.Images.Thumbnails.MICRO_KIND);
        // MINI_KIND is queried only when MICRO_KIND returns no rows at all: if 10 images have
        // micro thumbnails and 5 more have only mini ones, the map holds just the 10.
        if (matchOriginImageId_thumbnailPath.size() == 0) {
            matchOriginImageId_thumbnailPath = queryThumbnails(MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return matchOriginImageId_thumbnailPath;
    }

    /**
     * 得到最新视频
     *
     * @return 视频列表
     */
    public ArrayList<VideoInfo> loadVideos() {
        ArrayList<VideoInfo> list = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        // Newest modified first, as for images; ids are read as long here because VideoInfo and
        // getVideoThumbnails key by long.
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        boolean moveNext = cursor.moveToFirst();
        while (moveNext) {
            int photoIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int photoPathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            long videoId = cursor.getLong(photoIndex);
            String sPath = cursor.getString(photoPathIndex);

            VideoInfo info = new VideoInfo();
            info.setId(videoId);
            info.setPath(sPath);

            list.add(info);
            moveNext = cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
}
