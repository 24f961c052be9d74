/*
 * Singleton caching server addresses and a clock offset from a private preferences file. Values
 * load once at creation; each setter updates memory and commits the same key synchronously. The
 * URL setters ignore null or empty input, while the offset setter accepts any value, including
 * zero. The no-argument getInstance depends on AppContext.context and yields null without it.
 */
package com.talretec.oldandroid.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talretec.oldandroid.app.AppContext;

/**
 * 本地存储信息
 */
public class ServerInfo {
    private static ServerInfo instance;
    private Context context;

    private SharedPreferences prefs;

    /**
     * 服务端时间戳与系统时间戳的只差
     */
    private long serverTimeInterval;

    /**
     * 服务端基地址
     */
    private String serverApiUrl;

    /**
     * 网站地址
     */
    private String websiteUrl;

    private ServerInfo(Context context){
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences( "local_info", Context.MODE_PRIVATE );
        // Defaults to 0 when never stored.
        this.serverTimeInterval = this.prefs.getLong("server_time_interval", 0);
        // The default base URL ends with a slash, so relative paths appended to it need no leading
        // slash.
        this.serverApiUrl = this.prefs.getString("server_api_url", "http://api.videoshare.example/V1/");
        this.websiteUrl = this.prefs.getString("website_url", "http://www.videoshare.example/");
    }

    /**
     * Returns null while AppContext.context is unset, even if an instance already exists.
     */
    public static synchronized ServerInfo getInstance(){
        if( AppContext.context != null ){
            return getInstance(AppContext.context);
        }else{
            return null;
        }
    }

    public static synchronized ServerInfo getInstance(Context context) {
        // Only the context from the first successful call is used; later ones are ignored.
        if(instance == null) {
            instance = new ServerInfo(context);
        }
        return instance;
    }

    public void setServerTimeInterval(long serverTimeInterval) {
        this.serverTimeInterval = serverTimeInterval;
        prefs.edit().putLong("server_time_interval", serverTimeInterval).commit();
    }

    public void setServerApiUrl(String serverApiUrl) {
        if(!TextUtils.isEmpty(serverApiUrl)) {
            this.serverApiUrl = serverApiUrl;
            prefs.edit().putString("server_api_url", serverApiUrl).commit();
        }
    }

    public long getServerTimeInterval() {
        return serverTimeInterval;
    }

    public void setWebsiteUrl(String websiteUrl) {
        if(!TextUtils.isEmpty(websiteUrl)) {
            this.websiteUrl = websiteUrl;
            prefs.edit().putString("website_url", websiteUrl).commit();
        }
    }

    public String getServerApiUrl() {
        return serverApiUrl;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }
}
