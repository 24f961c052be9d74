package com.talretec.oldandroid.bean;

/*
 * {
        "error_code": 40001,//错误码
        "email":"..." //空表示未设置邮箱
}
 * */
public class EmailInfoBean {
    /**
     * An empty value means no email is set, so test for empty as well as null.
     */
    public String email;
}
