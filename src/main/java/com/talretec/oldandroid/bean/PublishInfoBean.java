/*
 * Serializable set of publishing options: the available categories, hot tags, the allowed minimum
 * and maximum capture count, and the price range with a recommended price, in the JSON shape shown
 * above.
 */
package com.talretec.oldandroid.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 		{
			"categorys": [
				{
					"cid": 1,
					"name": "分类名称",
					"desc": "分类描述"
				}
			],
			"hot_tags": [
				{
					"id": 1,
					"name": "标签名称"
				}
			],
			"capture": {
				"max": 20,
				"min": 5
			},
			"price": {
				"min": 0,
				"max": 50,
				"recommend_price": 20
			}
		}
 */
public class PublishInfoBean implements Serializable{

	public List<Category> categorys;
	public List<HotTag> hot_tags;
	public Price price;
	public Capture capture;
	
	public class Category implements Serializable {
		public int cid;
		public String name;
		public String desc;
		/**
		 * Returning only the name lets a Category be shown directly by views that render items
		 * through toString, such as an ArrayAdapter.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
	
	public class HotTag implements Serializable {
		public int id;
		public String name;
	}
	
	public class Price implements Serializable {
		public int min;
		public int max;
		public int recommend_price;
	}
	
	public class Capture implements Serializable {
		public int min;
		public int max;
	}
	
}
