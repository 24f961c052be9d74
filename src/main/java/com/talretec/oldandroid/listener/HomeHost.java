package com.talretec.oldandroid.listener;

/**
 * Implemented by the activity hosting HomeFragment: shows the toolbar while a feed list is open.
 */
public interface HomeHost {
    void showToolbar();

    void hideToolbar();
}
