/*
 * Singleton holding a set of previously used tags in its own preferences file. The set is loaded
 * once, and setTags replaces it both in memory and on disk.
 */
package com.talretec.oldandroid.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 历史标签
 */
public class TagHistory {
    private static TagHistory instance;
    private Context context;

    private SharedPreferences prefs;

    private Set<String> tags;

    private TagHistory(Context context){
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("tag_history", Context.MODE_PRIVATE);
        // An empty HashSet is the default, so getTags does not return null on a fresh install.
        tags = prefs.getStringSet("tags", new HashSet<String>());
    }

    public static synchronized TagHistory getInstance(Context context) {
        if(instance == null) {
            instance = new TagHistory(context);
        }
        return instance;

    }

    /**
     * The same set object is returned, so changes made by the caller alter the cached set without
     * being saved.
     */
    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        if(tags != null) {
            this.tags = tags;
            // clear() in the same edit drops any other keys, leaving only tags in the file.
            prefs.edit().clear().putStringSet("tags", tags).commit();
        }

    }
}
