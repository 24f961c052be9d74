package com.talretec.oldandroid.bean;

import java.util.List;

/**
 {
     "error_code":0,
     "msg": "ok",
     "pid": "产品id",
	"clt_id":"收藏id",
	"avatar": "上传者头像地址",
	"nickname": "上传者昵称",
	"pub_time": "发布时间",
	"video_height": 720,//视频长宽
	"video_width": 1280, //视频实际分辨率
	"filename": "文件名",
	"price":0,//鲸币价格
	"change_time": 0,// VIP用户剩余转让几率
	"duration": 345,//时长s
	"categories":[//裸视
                {"cid":1,"name":"分类名称","desc":"分类描述","cover":"http://xxxx"}
            ],
	"tags":[//裸视
                {"id":1,"name":"标签"} //标签
            ],
	"baidu_link": "源视频百度网盘链接",
	"captures": [
                //裸视
            {
            "url": "http://xoxoxoo",
            "width": 100,
            "height":100,
            "is_cover": 0},
                //is_cover 0为普通截图,1为封面
            ],
	"secret_key": "密钥",
	"hash":"fdasfdsa",//文件hash sha1
	"filesize":1234324,//单位/byte 字节
 }
 */
public class ProductDetailBean {
    public String clt_id;
	public String avatar;
	public String nickname;
	/**
	 * pub_time is in seconds, stored as an int like the list beans.
	 */
	public int pub_time;
	public int video_height;
	public int video_width;
	public String filename;
	public int price;
	public int change_time;
	public int duration;
	public String hash; // file or baidu link
	// 由于base64中包含特殊字符，不好解码，只能手动解码，比较麻烦。所以把secret_key，baidu_link，secret_key2字段暂时废弃
	@Deprecated
	public String baidu_link2;
	@Deprecated
	public String secret_key2;
	public String baidu_link;
	public String secret_key; // base64 encode
	/**
	 * Size in bytes. It is a long so files over 2147483647 bytes fit.
	 */
	public long filesize;
	public int pid;
	public int pub_uid;

	public static class Capture {
		/**
		 * A capture whose is_cover equals FLAG_COVER (1) is the cover. A value of 0 marks an
		 * ordinary capture.
		 */
		public static final int FLAG_COVER = 1;

		public String url;
		public int width;
		public int height;
		public int is_cover; // cover image
	}

	public static class Tag {
		public int id;
		public String name;
	}
	// tags
	public List<Tag> tags;
	
	// captures
	public List<Capture> captures;
	/**
	 * These reuse PublishInfoBean.Category, whose toString returns name, so they can be shown as
	 * text directly.
	 */
	public List<PublishInfoBean.Category> categories;

}
