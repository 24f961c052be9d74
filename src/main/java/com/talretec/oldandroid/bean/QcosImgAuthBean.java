package com.talretec.oldandroid.bean;

/*
{
        "error_code": 40001,//错误码
        "bucket": "...",//bucket名
        "key": "ttttt",//重命名
        "expired":333//过期时间 毫秒
        }
 */
public class QcosImgAuthBean {
    public String bucket;
    public String key;
    /**
     * Expiry in milliseconds, per the sample. It is a long so large values fit.
     */
    public long expired;
}
