/*
 * Field-less marker message; its type alone is the signal.
 */
package com.talretec.oldandroid.event;

public class ExitAppEvent {
    public ExitAppEvent(){}
}
