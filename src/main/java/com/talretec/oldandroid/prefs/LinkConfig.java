/*
 * Lazily created singleton that loads link-handling settings from a private preferences file into
 * fields once, then serves them from memory. Each setter updates the field and writes the same key
 * back with a synchronous commit, so the value survives a restart. Most setters ignore null or
 * empty input and keep the previous value; setLoginTip instead stores an empty string, setLoginUrl
 * rejects only null, and setNeedLogin has no check. Callers without a Context use the no-argument
 * getInstance, which depends on AppContext.context being set.
 */
package com.talretec.oldandroid.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talretec.oldandroid.app.AppContext;

/**
 * 爬取链接相关的设置
 */
public class LinkConfig {
    /**
     * Shared instance, created on the first successful getInstance call and kept for the life of
     * the process.
     */
    private static LinkConfig instance;
    private Context context;
    private SharedPreferences prefs;

    /**
     * 页面访问User Agant
     */
    private String pageUa;
    /**
     * 下载User Agent
     */
    private String downloadUa;
    /**
     * 访问资源点击下载按钮的JavaScript
     */
    private String autolinkJs;
    /**
     * 失败的关键字
     */
    private String failKeywords;
    /**
     * 登录提示
     */
    private String loginTip;
    /**
     * 登录地址
     */
    private String loginUrl;
    /**
     * 是否需要登录
     */
    private int needLogin;

    private LinkConfig(Context context){
        // Holding the application context rather than the caller's keeps the singleton from
        // pinning a short-lived component such as an Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences( "baidu_config", Context.MODE_PRIVATE );
        // Each field falls back to a built-in default when its key has never been written;
        // defaults are not saved to the file until a setter runs.
        this.pageUa = this.prefs.getString("pageUa", "User-Agent:Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_8; en-us) AppleWebKit/534.50 (KHTML, like Gecko) Version/5.1");
        this.downloadUa = this.prefs.getString("downloadUa", "netdisk;7.12.1;android-android");
        this.autolinkJs = this.prefs.getString("autolinkJs", "javascript:var e = document.createEvent(\"MouseEvents\");e.initEvent(\"click\", true, true);document.querySelector('a[class=\"g-button\"]').dispatchEvent(e);");
        // The default is one comma-separated string, kept as a single value rather than split into
        // a set.
        this.failKeywords = this.prefs.getString("failKeywords", "升级,过期,失效,不存在");
        this.loginTip = this.prefs.getString("loginTip", "");
        // needLogin defaults to 1 on a fresh install, before setNeedLogin is ever called.
        this.needLogin = this.prefs.getInt("needLogin", 1);
        this.loginUrl = this.prefs.getString("loginUrl", "http://wappass.baidu.com/");
    }

    /**
     * Returns null, not an instance, while AppContext.context is unset, even if an instance was
     * already built, so callers must handle null.
     */
    public static synchronized LinkConfig getInstance(){
        if( AppContext.context != null ){
            return getInstance(AppContext.context);
        }else{
            return null;
        }
    }

    public static synchronized LinkConfig getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored. The method is
        // synchronized so two threads cannot both build an instance.
        if(instance == null) {
            instance = new LinkConfig(context);
        }
        return instance;
    }

    public void setNeedLogin(int needLogin) {
        this.needLogin = needLogin;
        // commit() writes to disk synchronously on the calling thread; the field is assigned
        // first, so readers see the new value at once.
        prefs.edit().putInt("needLogin", needLogin).commit();
    }

    public void setLoginUrl(String loginUrl) {
        // A null URL is ignored, but an empty string passes this check and is stored.
        if( loginUrl != null ) {
            this.loginUrl = loginUrl;
            prefs.edit().putString("loginUrl", loginUrl).commit();
        }
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginTip(String loginTip) {
        // Null is turned into an empty string, so this setter can clear the tip, unlike the user
        // agent, script and keyword setters.
        if( loginTip == null ){
            loginTip = "";
        }

        this.loginTip = loginTip;
        prefs.edit().putString("loginTip", loginTip).commit();
    }

    public int getNeedLogin() {
        return needLogin;
    }

    public void setPageUa(String pageUa) {
        // Empty or null input leaves both the field and the stored value unchanged.
        if(!TextUtils.isEmpty(pageUa)) {
            this.pageUa = pageUa;
            prefs.edit().putString("pageUa", pageUa).commit();
        }
    }

    public String getLoginTip() {
        return loginTip;
    }

    public void setDownloadUa(String downloadUa) {
        if(!TextUtils.isEmpty(downloadUa)) {
            this.downloadUa = downloadUa;
            prefs.edit().putString("downloadUa", downloadUa).commit();
        }
    }

    public String getPageUa() {
        return pageUa;
    }

    public void setAutolinkJs(String autolinkJs) {
        if(!TextUtils.isEmpty(autolinkJs)){
            this.autolinkJs = autolinkJs;
            prefs.edit().putString("autolinkJs", autolinkJs).commit();
        }
    }

    public String getDownloadUa() {
        return downloadUa;
    }

    public void setFailKeywords(String failKeywords) {
        // As with the other text setters, empty input cannot clear the keywords; the last
        // non-empty value stays.
        if(!TextUtils.isEmpty(failKeywords)){
            this.failKeywords = failKeywords;
            prefs.edit().putString("failKeywords", failKeywords).commit();
        }
    }

    public String getAutolinkJs() {
        return autolinkJs;
    }

    public String getFailKeywords() {
        return failKeywords;
    }


}
