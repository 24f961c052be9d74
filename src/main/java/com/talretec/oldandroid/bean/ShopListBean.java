package com.talretec.oldandroid.bean;

import java.util.List;

/*
        "last_time": 1502678515,
        "list": [
            {
                "id": 372724,
                "price": "288.00",
                "cover": "...",
                "link": "...",
                "desc": "商品1",
                "source": "淘宝"
            },
            {
                "id": 348073,
                "price": "59.00",
                "cover": "...",
                "link": "...",
                "desc": "商品2",
                "source": "淘宝"
            }
        ]

 */
public class ShopListBean {
    /**
     * list is static: one list shared by every instance, living as long as the class.
     */
    public static List<ShopListItemBean> list;
}
