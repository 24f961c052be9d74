package com.talretec.oldandroid.bean;

import java.util.List;

/*
	{
	    "list": [
        {
            "clt_id": "aabbbbb",
            "pub_time": 4344334,
            "ch": 10,
            "cw": 11,
            "ctime": 234434,
            "cover": "http://xxxx.xxx.xx",
            "pid": 11
        }
    ],
    "pagesize": 4
	}

 */
public class CollectionListBean {
	public List<CollectionItemBean> list;
	/**
	 * Page size as sent by the server, for example 4 in the sample.
	 */
	public int pagesize;
}
