/*
 * One shop list entry; id and price are kept as strings.
 */
package com.talretec.oldandroid.bean;

public class ShopListItemBean{
    public String id;
    public String price;
    public String cover;
    public String link;
    public String desc;
    public String source;
}
