package com.talretec.oldandroid.bean;

/**
 * Reply to adding a collection entry. clt_id identifies the stored entry.
 */
public class ColleciontResultBean {
	public String clt_id; // int
	public String msg; // "ok"

	/*
	服务器返回错误 ：

	{
		"msg": [
			"视频体密钥错误1"
		],
		"error_code": 40001
	}
	*/
}
