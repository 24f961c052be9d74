/*
 * Singleton that restores publish-session fields from a private preferences file when first
 * created. Only the video local path is exposed; the file is read once and no method here writes
 * back to it.
 */
package com.talretec.oldandroid.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * 保存用户当前发布资源操作
 */
public class PublishSession {
    private static PublishSession instance;
    private Context context;

    private SharedPreferences prefs;

    private String videoLocalPath;
    private String videoUrl;
    private String cover;
    private int sessionCategoryId;
    private int price;
    private Set<String> tags;
    private Set<String> pictures;

    private  PublishSession(Context context){
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences( "session_publish", Context.MODE_PRIVATE );
        this.price = this.prefs.getInt("price", 0);
        this.videoLocalPath = this.prefs.getString("video_local_path", "");
        this.videoUrl = this.prefs.getString("video_url", "");
        // The key for the category id is a non-ASCII literal; any writer must use the identical
        // string, or this reads 0.
        this.sessionCategoryId = this.prefs.getInt("分类id", 0);
        // Absent sets come back as null, not empty, so code that reads tags or pictures must check
        // for null.
        this.tags = this.prefs.getStringSet("tags", null);
        this.pictures = this.prefs.getStringSet("pictures", null);
        this.cover = this.prefs.getString("cover", "");
    }

    public static synchronized PublishSession getInstance(Context context) {
        if(instance == null) {
            instance = new PublishSession(context);
        }
        return instance;
    }

    /**
     * Returns an empty string when no path was stored.
     */
    public String getVideoLocalPath(){
        return videoLocalPath;
    }

}
