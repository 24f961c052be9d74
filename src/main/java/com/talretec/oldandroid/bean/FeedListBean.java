package com.talretec.oldandroid.bean;

import java.util.List;

/*
 * {
	"pagesize": 4,
	"list": [
		{
			"pid": "1111",
			"pub_time": "",
			"ch": 0,
			"cw": 0,
			"cover": "", 
			"tags":[
				{
					"tid": 1,
					"name": "标签1"
				}
			]
		}
	]
 */
public class FeedListBean {
	public int pagesize;
	/**
	 * The items are rendered by FeedListAdapter. pagesize is as the server sent it.
	 */
	public List<FeedListItemBean> list;
}
