package com.talretec.oldandroid.api;

/**
 * All three are passed as TEA rounds to TeaCrypto (image decrypt, slice decrypt, publish encrypt),
 * so they must stay equal or published files can't be read.
 */
public class Limits {
    public static final int maxItems = 32, maxRetries = maxItems, BUFFER_SIZE = maxItems;
}
