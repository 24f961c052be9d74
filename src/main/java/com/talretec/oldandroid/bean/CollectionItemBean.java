package com.talretec.oldandroid.bean;

import java.util.List;

/*
 * 	"list": [
		{
			"clt_id": "",
			"pid": "1111",
			"pub_time": "",
			"ch": 0,
			"cw": 0,
			"ctime": 0,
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
public class CollectionItemBean {
	public String clt_id; // collection id
	public int ctime; // 收藏时间
	public int pid; // product id
	public int ch; // 视频cover高度
	public int cw; // 视频cover宽度
	/**
	 * pub_time is in seconds. CollectionAdapter multiplies it by 1000L for Date.
	 */
	public int pub_time;
	public String cover; 
	public List<Tag> tags;
	
	public class Tag {
		public int tid;
		public String name;
	}
}
