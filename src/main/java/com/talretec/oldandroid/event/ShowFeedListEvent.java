/*
 * Immutable message handing a CategoryBean to receivers; the reference is stored as given, not
 * copied.
 */
package com.talretec.oldandroid.event;

import com.talretec.oldandroid.bean.CategoryBean;

public class ShowFeedListEvent {
    public final CategoryBean categoryBean;

    public ShowFeedListEvent(CategoryBean categoryBean){
        this.categoryBean = categoryBean;
    }
}
