package com.talretec.oldandroid.bean;

/*
{"error_code": 441,
"msg": "今天发邮箱太频繁啦"
}

{"error_code": 443,
"msg": "邮箱格式错误"
}
 * */

public class SendCodeBean {
    /**
     * Server text for refusals such as error_code 441 or 443.
     */
    public String msg;
}
