/*
 * Holds an error message and numeric code, with three named int constants for code values.
 */
package com.talretec.oldandroid.bean;

public class BaiduLinkExpireBean {
	public static final int NOLOGIN_CODE = 31045;
	public static final int EXPIRE_CODE = 31064;
	public static final int EXPIRE_CODE2 = 31360;
	
	private String error_msg;
	private int error_code;
	
	public int getError_code(){
		return error_code;
	}
	public String getError_msg() {
		return error_msg;
	}

}
