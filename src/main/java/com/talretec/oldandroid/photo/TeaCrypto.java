/*
 * Converts files and byte arrays to and from a padded block format, using the key and round count
 * fixed at construction and leaving the block transform itself to Tea. The stream format is one
 * header byte giving how many zero bytes were put in front of the data, followed by ciphertext
 * whose length is a multiple of 8. encryptFile writes this format; decryptFile and
 * decryptBytesStream read it, and decryptBytes takes bare ciphertext with no header. Data moves
 * through a 64 KiB buffer in whole 8-byte blocks, and a ProgressListener set beforehand receives
 * percentages as input is read.
 */
package com.talretec.oldandroid.photo;

import android.util.Log;

import com.tordalix.Tea;
import com.talretec.oldandroid.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class TeaCrypto {
    /**
     * key and rounds are passed unchanged to every Tea call this class makes.
     */
    private byte[] key;
    private int rounds;
    private ProgressListener progressListener;

    public TeaCrypto(byte[] key, int rounds) {
        this.key = key;
        this.rounds = rounds;
    }

    /**
     * Gets a percentage of the expected input length after each processed chunk, then 100 once the
     * length check has passed.
     */
    public interface ProgressListener {
        void onProgress(int value);
    }

    /**
     * fileSize must equal the number of bytes the stream yields, because the padding is computed
     * from it before any read.
     */
    private void encryptStream(long fileSize, InputStream inputStream, OutputStream outputStream) throws IOException {
        //补零至8字节的整数倍
        int addLen = (int) ((8 - (fileSize % 8)) % 8);
        // For fileSize 13, addLen is (8 - 5) % 8 = 3; for 16 it is (8 - 0) % 8 = 0, so whole
        // blocks get no padding.
        byte[] buffer = new byte[1024 * 64];
        // 补的零放在数据开头
        int bufferRemaining = addLen;
        // The pad count goes out first as one byte, 0 to 7. Starting bufferRemaining at addLen
        // leaves that many bytes of the freshly zeroed buffer ahead of the first read, so 13 input
        // bytes become 3 zeros plus 13 bytes, two full blocks.
        outputStream.write(addLen);
        long readTotal = 0;

        while (true) {
            int ret = inputStream.read(buffer, bufferRemaining, buffer.length - bufferRemaining);
            if (ret == -1) {
                break;
            }
            readTotal += ret;

            bufferRemaining += ret;
            // Only whole 8-byte blocks are processed now: with bufferRemaining 21, processLen is
            // 16, and the 5 leftover bytes are moved to the buffer start for the next read.
            int processLen = bufferRemaining - (bufferRemaining % 8);
            if (processLen > 0) {
                byte[] blocks = Arrays.copyOfRange(buffer, 0, processLen);
                byte[] writeData = Tea.encrypt(blocks, key, rounds);
                bufferRemaining -= processLen;

                for (int i = 0; i < bufferRemaining; ++i) {
                    buffer[i] = buffer[processLen + i];
                }

                outputStream.write(writeData);

                if (progressListener != null) {
                    // Counts input bytes only, padding excluded: 65536 of 262144 bytes reports 25.
                    int progress = (int) (readTotal * 100 / fileSize);
                    progressListener.onProgress(progress);
                }
            }
        }

        // A mismatch, such as a file whose size changed after its length was taken, raises
        // IOException after output has already been written.
        if (readTotal != fileSize) {
            Log.v("TeaCrypto", "readTotal:" + readTotal + ", fileSize:" + fileSize);
            throw new IOException("读取文件出错，长度不匹配");
        }

        // A 0-byte file reaches this point with no chunk processed, and its output is a lone
        // header byte 0.
        if (progressListener != null) {
            progressListener.onProgress(100);
        }
    }

    /**
     * Output goes into targetDir under the source name plus ".zip", replacing any file of that
     * name. The length read here is the one encryptStream checks against.
     */
    public File encryptFile(File file, File targetDir) throws IOException {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        long fileSize = file.length();
        String encryptPath = file.getName() + ".zip";
        File encryptFile = new File(targetDir, encryptPath);
        try {
            inputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(inputStream);
            outputStream = new FileOutputStream(encryptFile);
            bufferedOutputStream = new BufferedOutputStream(outputStream);

            encryptStream(fileSize, bufferedInputStream, bufferedOutputStream);
        } catch (IOException e) {
            throw e;
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }

            // Output is flushed and closed so buffered ciphertext reaches the file; these closes
            // also run on failure, before the exception propagates.
            if (bufferedOutputStream != null) {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }

        return encryptFile;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /*
    输入数据：
    第一字节为加密前在数据开头补的字节数，后续字节为密文，共8的倍数个字节
    输出数据：
    解密后去掉补的字节写入outputStream*/
    private void decryptStream(long dataLen, InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024 * 64];
        int bufferRemaining = 0;
        long readTotal = 0;
        // The header byte counts toward readTotal, so dataLen must be the full input length. On
        // empty input read() returns -1, readTotal becomes 1, and the length check throws.
        int headByte = inputStream.read();
        readTotal++;

        while (true) {
            int ret = inputStream.read(buffer, bufferRemaining, buffer.length - bufferRemaining);
            if (ret == -1) {
                break;
            }
            readTotal += ret;

            bufferRemaining += ret;
            int processLen = bufferRemaining - (bufferRemaining % 8);

            if (processLen > 0) {
                byte[] blocks = Arrays.copyOfRange(buffer, 0, processLen);
                byte[] writeData = Tea.decrypt(blocks, key, rounds);
                bufferRemaining -= processLen;
                for (int i = 0; i < bufferRemaining; ++i) {
                    buffer[i] = buffer[processLen + i];
                }

                // The pad is removed from the first decrypted chunk only: with header 3 and a
                // 16-byte first chunk, 13 bytes are written, and later chunks are written whole.
                if (headByte > 0) {
                    outputStream.write(writeData, headByte, writeData.length - headByte);
                    headByte = 0;
                } else {
                    outputStream.write(writeData);
                }

                if (progressListener != null) {
                    int progress = (int) (readTotal * 100 / dataLen);
                    progressListener.onProgress(progress);
                }
            }
        }

        if (readTotal != dataLen) {
            Log.v("TeaCrypto", "readTotal:" + readTotal + ", dataLen:" + dataLen);
            throw new IOException("读取文件出错，长度不匹配");
        }

        if (progressListener != null) {
            progressListener.onProgress(100);
        }
    }

    /**
     * Output goes into targetDir under a name from FileUtils.generateFileName; the whole file
     * length, header byte included, is the expected length.
     */
    public File decryptFile(File file, File targetDir) throws IOException {
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        OutputStream outputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        long fileSize = file.length();
        String decryptPath = FileUtils.generateFileName();
        File decryptedFile = new File(targetDir, decryptPath);
        try {
            inputStream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(inputStream);
            outputStream = new FileOutputStream(decryptedFile);
            bufferedOutputStream = new BufferedOutputStream(outputStream);

            decryptStream(fileSize, bufferedInputStream, bufferedOutputStream);
        } catch (IOException e) {
            throw e;
        } finally {
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }

            if (bufferedOutputStream != null) {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }

        return decryptedFile;
    }

    /**
     * In-memory counterpart of decryptFile for data that carries the header byte; a set listener
     * receives progress here too.
     */
    public byte[] decryptBytesStream(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        long dataLen = data.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        decryptStream(dataLen, bis, bos);
        byte[] result = bos.toByteArray();
        bis.close();
        bos.close();
        return result;
    }

    /*
    输入数据：
    密文，须为8的倍数个字节，否则返回空数组
    输出数据：
    直接解密后的数据*/
    public byte[] decryptBytes(byte[] data) {
        // Unlike decryptBytesStream, no header byte is read and nothing is stripped from the
        // result; null input also gives an empty array.
        if (data == null || data.length % 8 != 0) {
            return new byte[0];
        }
        return Tea.decrypt(data, key, rounds);
    }
}
