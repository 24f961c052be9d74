package com.talretec.oldandroid.bean;

/*
 * { "uid": "用户id", "email": "...", }
 */
public class RegisterBean {
	/**
	 * uid is a string, as in LoginBean.
	 */
	public String uid;
	public String email;
}
