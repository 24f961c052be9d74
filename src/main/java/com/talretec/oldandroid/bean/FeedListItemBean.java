package com.talretec.oldandroid.bean;

import java.util.List;

/*
 * 	"list": [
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
public class FeedListItemBean {
	public int id;
	/**
	 * pub_time is in seconds. FeedListAdapter multiplies it by 1000L.
	 */
	public int pub_time;
	public int ch; // cover height
	public int cw; // cover width
	public String cover; 
	public List<Tag> tags;
	
	public class Tag {
		public int tid;
		public String name;
	}
	
}
