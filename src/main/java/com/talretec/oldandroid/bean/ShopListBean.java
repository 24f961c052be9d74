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
    public List<ShopListItemBean> list;
}
