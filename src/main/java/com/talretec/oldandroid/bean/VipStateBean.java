/*
 * VIP status as an int, a custom item's title and URL, and an authentication email.
 */
package com.talretec.oldandroid.bean;

/*
{
        "vip":1,//是否vip 0:非vip 1: vip
        "custom_item_title":"我是客制化标题",
        "custom_item_url":"跳转链接",
        "auth_email":"..."//认证邮箱
        }
*/
public class VipStateBean {
    public int vip;
    public String custom_item_title;
    public String custom_item_url;
    public String auth_email;
}
