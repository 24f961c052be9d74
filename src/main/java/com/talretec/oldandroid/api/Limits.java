package com.talretec.oldandroid.api;

/**
 * TEA rounds passed to TeaCrypto everywhere (image decrypt, slice decrypt, publish encrypt), so one
 * value serves all: published files must decrypt with the rounds they were encrypted with.
 */
public class Limits {
    public static final int TEA_ROUNDS = 32;
}
