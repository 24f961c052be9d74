/*
 * Debug screen whose buttons open the account screens or run quick crypto and hashing checks
 * against fixed files on external storage. onCreate registers the activity as the click listener
 * of each button, and onClick dispatches by view id. Results show up only as toasts or log lines.
 */
package com.talretec.oldandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.talretec.oldandroid.R;
import com.talretec.oldandroid.api.Limits;
import com.talretec.oldandroid.cache2.DownloadStorage;
import com.talretec.oldandroid.photo.TeaCrypto;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.util.ByteStringCodec;
import com.talretec.oldandroid.util.FileHasher;
import com.talretec.oldandroid.util.FileUtils;
import com.talretec.oldandroid.util.KeyProvider;
import com.talretec.oldandroid.util.Stopwatch;
import com.talretec.security.Crypt;

import java.io.File;
import java.io.IOException;

public class TestActivity extends EventActivity {


    /**
     * Reads /sdcard/a, times only the Crypt.decryptBytes call with a Stopwatch, then writes the
     * same byte array to /sdcard/b and toasts the elapsed milliseconds.
     */
    void runDecryptTest() {
        byte[] data = FileUtils.readBytes(new File("/sdcard/a"));
        Stopwatch stopwatch = Stopwatch.start();
        Crypt.decryptBytes(data);
        long elapsedMillis = stopwatch.getElapsedMillis();
        FileUtils.writeBytes(data, new File("/sdcard/b"));
        ToastUtils.show(String.valueOf(elapsedMillis));
    }

    /**
     * Passes both file paths straight to Crypt.encrypt; nothing from that call is checked before
     * the OK toast.
     */
    void runEncryptTest() {
        Crypt.encrypt("/sdcard/b.jpg", "/sdcard/c.jpg");
        ToastUtils.show("OK");
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first, so EventActivity's own click handling happens before this
        // switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.intent_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.intent_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.intent_edit_password:
                startActivity(new Intent(this, EditPasswordActivity.class));
                break;
            case R.id.test_jni_encrypt:
                runDecryptTest();
                break;
            case R.id.test_jni_decrypt:
                runEncryptTest();
                break;
            case R.id.video_encrypt:
                // Round-trip check: encrypts a sample image into the temp dir, rebuilds the key by
                // passing it through ByteStringCodec.encode and decode, decrypts with the rebuilt
                // key, and logs both output paths so the files can be compared.
                File file = new File("/sdcard/test-imgs/17.jpg");
                try {
                    byte[] key = KeyProvider.getKey();
                    // The second instance is built with the same round count, so the key's trip
                    // through the codec is the only thing that differs between the two.
                    TeaCrypto crypto = new TeaCrypto(key, Limits.TEA_ROUNDS);
                    File enc = crypto.encryptFile(file, DownloadStorage.getInstance().getTempDir());
                    String code = ByteStringCodec.encode(key);
                    crypto = new TeaCrypto(ByteStringCodec.decode(code), Limits.TEA_ROUNDS);
                    File dec = crypto.decryptFile(enc, DownloadStorage.getInstance().getTempDir());
                    Log.v("ef", enc.getAbsolutePath());
                    Log.v("df", dec.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.test_md5:
                // Only the FileHasher.hash call falls inside the timed span.
                Stopwatch stopwatch = Stopwatch.start();
                String md5 = FileHasher.hash(new File("/sdcard/private/NSPS-329-4"), 14755020, 14755020);
                Log.d("time", "time:" + stopwatch.getElapsedMillis() + ", md5:" + md5);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        findViewById(R.id.upload_pic).setOnClickListener(this);
        findViewById(R.id.intent_login).setOnClickListener(this);
        findViewById(R.id.intent_register).setOnClickListener(this);
        findViewById(R.id.intent_edit_password).setOnClickListener(this);
        findViewById(R.id.test_jni_encrypt).setOnClickListener(this);
        findViewById(R.id.test_jni_decrypt).setOnClickListener(this);
        findViewById(R.id.video_encrypt).setOnClickListener(this);
        findViewById(R.id.test_md5).setOnClickListener(this);
    }
}
