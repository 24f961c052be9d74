/*
 * Field-less marker message whose type is the only information carried.
 */
package com.talretec.oldandroid.event;

public class KillAppEvent {
    public KillAppEvent(){}
}
