package com.talretec.oldandroid.bean;

/*
{
        "error_code": 40001,//错误码
        "avatar_url": "http://abc"//头像地址
        }
 */

public class EditAvatarBean {
    /**
     * The new avatar address. The reply's error_code has no field here.
     */
    public String avatar_url;
}
