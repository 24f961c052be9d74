/*
 * Singleton caching the signed-in user's identity fields and login token from a private
 * preferences file. Fields load once at creation with empty-string defaults; setters commit to
 * disk first and then update memory. Setters ignore null or empty values, so uid and token can
 * only be emptied through clearUid and clearToken. The no-argument getInstance returns null while
 * AppContext.context is unset.
 */
package com.talretec.oldandroid.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talretec.oldandroid.app.AppContext;

/**
 * 保存用户服务端信息,单例
 */
public class UserInfo {
    private static UserInfo instance;
    private Context context;

    private SharedPreferences prefs;

    /**
     * 用户用此唯一识别码
     */
    private String uuid;

    /**
     * 用户ID
     */
    private String uid;

    private String email;

    private String avatar;

    private String nickname;

    /**
     * 登陆TOKEN
     */
    private String token;

    private UserInfo(Context context){
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences( "userinfo", Context.MODE_PRIVATE );
        // Every field defaults to an empty string, so getters return empty, not null, before
        // anything is saved.
        this.uuid = this.prefs.getString("uuid", "");
        this.uid = this.prefs.getString("uid","");
        this.email = this.prefs.getString("email", "");
        this.avatar = this.prefs.getString("avatar","");
        this.nickname = this.prefs.getString("nickname","");
        this.token = this.prefs.getString("token","");
    }

    /**
     * Returns null, even when an instance exists, if AppContext.context is null.
     */
    public static synchronized UserInfo getInstance(){
        if( AppContext.context != null ){
            return getInstance(AppContext.context);
        }else{
            return null;
        }
    }

    /**
     * Only the first call's context is kept; synchronized so one instance is built.
     */
    public static synchronized UserInfo getInstance(Context context) {
        if(instance == null) {
            instance = new UserInfo(context);
        }
        return instance;
    }

    public void setUid(String uid) {
        // The disk write happens before the field update, the reverse of the other settings
        // classes; both run on the calling thread.
        if(!TextUtils.isEmpty(uid)) {
            prefs.edit().putString("uid", uid).commit();
            this.uid = uid;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setEmail(String email) {
        if(!TextUtils.isEmpty(email)) {
            prefs.edit().putString("email", email).commit();
            this.email = email;
        }
    }

    /**
     * Stores an empty string instead of removing the key, which reads back the same as an absent
     * uid.
     */
    public void clearUid() {
        this.uid = "";
        prefs.edit().putString("uid", "").commit();
    }

    public void setNickname(String nickname) {
        if(!TextUtils.isEmpty(nickname)) {
            prefs.edit().putString("nickname", nickname).commit();
            this.nickname = nickname;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setAvatar(String avatar) {
        if(!TextUtils.isEmpty(avatar)) {
            prefs.edit().putString("avatar", avatar).commit();
            this.avatar = avatar;
        }
    }

    public String getNickname() {
        return nickname;
    }

    public void setToken(String token) {
        // An empty token is rejected here, which is why clearToken exists for logout-style resets.
        if(!TextUtils.isEmpty(token)) {
            prefs.edit().putString("token", token).commit();
            this.token = token;
        }
    }

    public String getAvatar() {
        return avatar;
    }

    public String getToken() {
        return token;
    }

    /**
     * Empties the token in memory and on disk; uid and the other fields are left as they are.
     */
    public void clearToken() {
        this.token = "";
        prefs.edit().putString("token", "").commit();
    }
}
