package com.talretec.oldandroid.util;

import java.security.SecureRandom;

public class KeyProvider {

    /**
     * A new random 16-byte TEA key on every call.
     */
    public static byte[] getKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }
}
