/*
 * One capture image: its width, height, URL and is_cover flag.
 */
package com.talretec.oldandroid.bean;

// 模版字段
public class UploadCaptureBean {
	public int width; // sreen
	public int height; // sreen
	public String url;
	public int is_cover;
}
