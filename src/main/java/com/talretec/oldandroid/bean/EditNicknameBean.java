package com.talretec.oldandroid.bean;

/*
{
        "error_code": 40001,//错误码
        "nickname": "http://abc"//昵称
        }
 */
public class EditNicknameBean {
    /**
     * The nickname after the edit. The reply's error_code has no field here.
     */
    public String nickname;

}
