/*
 * Immutable message carrying a nickname string; the constructor accepts null unchanged.
 */
package com.talretec.oldandroid.event;

public class EditNicknameEvent {
    public final String nickname;

    public EditNicknameEvent(String nickname){
        this.nickname = nickname;
    }
}
