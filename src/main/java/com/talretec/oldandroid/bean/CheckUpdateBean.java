/*
 * Serializable result of an update check: whether an update is needed or forced, its notes, latest
 * version and link, plus a nested Config of login and download settings and a system message.
 */
package com.talretec.oldandroid.bean;

import java.io.Serializable;

public class CheckUpdateBean implements Serializable{
    public boolean update;//是否需要更新
    public boolean force;//是否需要强制更新
    public String content;
    public String last_version;
    public String url;
    public Config config;
    public String sys_msg;

    public static class Config {
        //是否需要登录
        public int need_login;
        //登录页面的 ua
        public String page_ua;
        //下载页面的 ua
        public String download_ua;
        //登录提示
        public String login_tip;
        //检测失效的关键字
        public String fail_keywords;
        //此页面用来拿登录后的 token
        public String login_url;
        //自动点击链接的js
        public String autolink_js;
    }
}
