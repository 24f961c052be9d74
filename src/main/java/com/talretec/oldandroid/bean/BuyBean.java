package com.talretec.oldandroid.bean;

/*
 *  "error_code":0,
    "msg": "ok",
    "pid": "产品id",
    "secret_key": "密钥",
 *
 * */
public class BuyBean {

    public class Error {
        /**
         * error_code value returned when the buyer has too few coins.
         */
        public static final int ERR_COINS_NOT_ENOUGH = 4001;
    }

    public int pid;
    public String secret_key;

}
