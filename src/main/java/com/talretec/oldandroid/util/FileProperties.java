/*
 * Reads or updates one key in a Java properties file, reporting failures by printing stack traces
 * rather than throwing.
 */
package com.talretec.oldandroid.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileProperties {

    public static String readProperty(File file, String name) {
        InputStream in = null;
        String value = "";
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            Properties p = new Properties();
            p.load(in);
            // Gives null when the key is absent; the empty default stays only if opening or
            // loading fails.
            value = p.getProperty(name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns true only once the whole property set, with the new value, has been stored; a
     * missing file gives false.
     */
    public static boolean writeProperty(File file, String name, String value) {
        boolean result = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            Properties p = new Properties();
            in = new FileInputStream(file);
            p.load(in);
            out = new FileOutputStream(file);
            p.setProperty(name, value);
            // store rewrites every key under this header comment, dropping the file's earlier
            // comments and ordering.
            p.store(out, "Update '" + name + "' value");
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
