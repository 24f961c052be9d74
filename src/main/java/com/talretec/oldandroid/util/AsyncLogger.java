/*
 * Mirrors debug, info and error logs to Logcat and to a rolling log file, writing the file on one
 * background thread started when the class is first loaded. Callers build and enqueue a line, and
 * the thread takes lines from the shared queue and appends them. The queue orders strings by
 * natural order, not arrival, so waiting lines starting with "d" leave before "e", then "i".
 */
package com.talretec.oldandroid.util;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.talretec.oldandroid.cache2.RollingLogWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.PriorityBlockingQueue;

public class AsyncLogger implements Runnable {

    private static final PriorityBlockingQueue<String> queue = new PriorityBlockingQueue<>();

    /**
     * Hour, minute and second are not zero-padded.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd H:m:s.SSS");

    private static Date date = new Date();

    static {
        new Thread(new AsyncLogger()).start();
    }

    public static int debug(String tag, String msg){
        enqueue("d", tag, msg);
        return Log.d(tag ,msg);
    }

    /**
     * Synchronized because the shared Date and SimpleDateFormat are not safe for concurrent use;
     * the line holds level, time, tag and message separated by tabs.
     */
    private static synchronized void enqueue(String level,String tag, String msg) {
        date.setTime(System.currentTimeMillis());
        String time = dateFormat.format(date);
        StringBuilder sbr = new StringBuilder();
        sbr.append(level);
        sbr.append("\t");
        sbr.append(time);
        sbr.append("\t");
        sbr.append(tag);
        sbr.append("\t");
        sbr.append(msg);
        queue.add(sbr.toString());
    }

    public static int info(String tag, String msg) {
        enqueue("i", tag, msg);
        return Log.i(tag ,msg);
    }

    public static int error(String tag, String msg) {
        enqueue("e", tag, msg);
        return Log.e(tag ,msg);
    }


    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        RollingLogWriter fileWriter = null;
        while (true) {
            String item = null;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            // The writer opens lazily and is retried on each item; an item taken while it can't
            // open is dropped.
            if (fileWriter == null) {
                try {
                    fileWriter = new RollingLogWriter("logcat.log");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileWriter != null && !TextUtils.isEmpty(item)) {
                try {
                    fileWriter.write(item);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
