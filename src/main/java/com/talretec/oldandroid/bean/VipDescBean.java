/*
 * A buy link plus a title and description for two types.
 */
package com.talretec.oldandroid.bean;

public class VipDescBean {
    public String buy_link;
    public String type1_title;
    public String type1_desc;
    public String type2_title;
    public String type2_desc;
}
