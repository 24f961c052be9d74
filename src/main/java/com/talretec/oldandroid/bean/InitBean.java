/*
 * Carries a single server_time value as a long.
 */
package com.talretec.oldandroid.bean;

public class InitBean {
	public long server_time;
}
