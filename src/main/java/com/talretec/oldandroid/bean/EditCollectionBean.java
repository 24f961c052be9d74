package com.talretec.oldandroid.bean;

/*
添加收藏
	{
	    "msg": "ok", // status = 200
	    "clt_id": "5adireinsdr" // status = 201
	}
 */
public class EditCollectionBean {
	// add
	public String clt_id;
	// del from collection fragment
	public String msg;
}
