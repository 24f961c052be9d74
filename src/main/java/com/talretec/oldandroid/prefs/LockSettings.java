/*
 * Singleton keeping a single password string in its own preferences file, loaded once and held in
 * memory. The password reads as an empty string until one is saved.
 */
package com.talretec.oldandroid.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 单例模式
 * 密码锁
 */
public class LockSettings {
    private static LockSettings instance;
    private Context context;
    private SharedPreferences prefs;
    private String password;

    private LockSettings(Context context){
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("lock_setting", Context.MODE_PRIVATE );
        this.password = this.prefs.getString("password", "");
    }

    //synchronized:同步锁
    public static synchronized LockSettings getInstance(Context context) {
        if(instance == null) {
            instance = new LockSettings(context);
        }
        return instance;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Null is ignored, while an empty string is stored. clear() runs before putString in the
        // same edit, so the file ends up holding only the password key.
        if(password != null) {
            this.password = password;
            this.prefs.edit().clear().putString("password", password).commit();
        }
    }
}
