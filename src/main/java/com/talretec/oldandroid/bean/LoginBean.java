package com.talretec.oldandroid.bean;

/*
{
	"error_code":0,
	"msg": "ok",
	"uid": "用户id",
	"email": "...",
	"token": "cas888899efff",
	"nickname": "昵称",
	"avatar": "头像地址"
}
 */
public class LoginBean {
	/**
	 * uid arrives as a string, unlike the int ids in other beans.
	 */
	public String uid;
	public String email;
	public String token;
	public String nickname;
	public String avatar; // url, user network
}
