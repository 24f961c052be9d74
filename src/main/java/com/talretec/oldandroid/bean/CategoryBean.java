/*
 * Serializable category node with id, name, description, cover and nested child categories.
 */
package com.talretec.oldandroid.bean;

import java.io.Serializable;
import java.util.List;

public class CategoryBean implements Serializable{

    public int cid;
    public String name;
    public String desc;
    public String cover;
    public List<CategoryBean> child;
}
