package com.talretec.security;

import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.oldandroid.util.KeyProvider;
import com.tordalix.Tea;

import java.io.File;

/**
 * Raw TEA (ECB, no header, no padding) with one random key per process, for the developer
 * screen: a file encrypted here decrypts again in the same run.
 */
public class Crypt {
    private static final byte[] KEY = KeyProvider.getKey();

    /**
     * Decrypts data in place; a trailing partial block stays as it is.
     */
    public static void decryptBytes(byte[] data) {
        if (data == null) {
            return;
        }
        byte[] plain = Tea.decrypt(data, KEY, Limits.TEA_ROUNDS);
        System.arraycopy(plain, 0, data, 0, data.length);
    }

    public static void encrypt(String srcPath, String dstPath) {
        byte[] data = FileUtils.readBytes(new File(srcPath));
        if (data != null) {
            FileUtils.writeBytes(Tea.encrypt(data, KEY, Limits.TEA_ROUNDS), new File(dstPath));
        }
    }
}
