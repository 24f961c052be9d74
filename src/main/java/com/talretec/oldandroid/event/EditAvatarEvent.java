/*
 * Immutable message carrying an avatar URL string; null is not rejected.
 */
package com.talretec.oldandroid.event;

public class EditAvatarEvent {
    public final String avatarUrl;

    public EditAvatarEvent(String avatarUrl){
        this.avatarUrl = avatarUrl;
    }
}
