package com.talretec.oldandroid.bean;

/*
 *  "error_code":0,
    "msg": "ok",
 *
 * */
public class MsgBean {
    /**
     * Status text, "ok" on success as in the sample.
     */
    public String msg;
}
