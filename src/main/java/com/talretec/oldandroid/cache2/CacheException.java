/*
 * Checked exception carrying only a message, for cache failures.
 */
package com.talretec.oldandroid.cache2;

public class CacheException extends Exception {
    public CacheException(String msg){
        super(msg);
    }

}
