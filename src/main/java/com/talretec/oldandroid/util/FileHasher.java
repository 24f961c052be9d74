package com.talretec.oldandroid.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as lowercase hex.
 */
public class FileHasher {

    public static String hash(String text) {
        MessageDigest md5 = newMd5();
        return ByteStringCodec.encode(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Whole file content; null when it cannot be read.
     */
    public static String hash(File file) {
        return hash(file, file.length(), 0);
    }

    /**
     * The first head bytes and the last tail bytes of the file (the whole file when it is not
     * longer than head + tail); null when it cannot be read.
     */
    public static String hash(File file, long head, long tail) {
        MessageDigest md5 = newMd5();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            if (length <= head + tail) {
                update(md5, in, 0, length);
            } else {
                update(md5, in, 0, head);
                update(md5, in, length - tail, tail);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return ByteStringCodec.encode(md5.digest());
    }

    private static void update(MessageDigest md5, RandomAccessFile in, long offset, long count) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        in.seek(offset);
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n == -1) {
                throw new IOException("unexpected end of file");
            }
            md5.update(buffer, 0, n);
            count -= n;
        }
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
