/*
 * Appends log lines to two files in the log folder by turns, switching once the current file
 * passes maxLines. A side record file stores the current file name and its line count after every
 * write. The constructor reads that record back, so a restarted writer resumes the same file and
 * count.
 */
package com.talretec.oldandroid.cache2;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RollingLogWriter {

    BufferedWriter writer;
    RandomAccessFile recordAccess;

    private File primaryFile;
    private File secondaryFile;
    private File recordFile;
    private File currentFile;

    private int lineCount = 0;
    private int maxLines = 5000;

    public RollingLogWriter(String name) throws IOException{
        File dir = DownloadStorage.getInstance().getLogDir();
        primaryFile = new File(dir , name);
        if(!primaryFile.exists()){
            primaryFile.createNewFile();
        }

        secondaryFile = new File(dir , name + ".2");
        if(!secondaryFile.exists()){
            secondaryFile.createNewFile();
        }

        recordFile = new File(dir , name + ".record");
        if(!recordFile.exists()){
            recordFile.createNewFile();
        }

        currentFile = primaryFile;
        lineCount = 0;
        recordAccess =  new RandomAccessFile(recordFile , "rw");

        // record line format: "<current file name>&<line count>"
        String fileName;
        // A missing or malformed record leaves the primary file and a count of 0; an unparsable
        // count alone keeps 0.
        String recordLine = recordAccess.readLine();
        if(!TextUtils.isEmpty(recordLine)){
            String[] fields = recordLine.split("&");
            if(fields.length == 2){
                fileName = fields[0];
                if(fileName.endsWith(".2")){
                    currentFile = secondaryFile;
                }
                try {
                    lineCount = Integer.parseInt(fields[1]);
                } catch (NumberFormatException e) {
                }
            }
        }

        // Append mode keeps the lines written before a restart.
        writer = new BufferedWriter(new FileWriter(currentFile , true));
    }

    /**
     * The record is overwritten in place from offset 0 without truncation, so only its first line
     * is read back; the trailing blank lines overwrite bytes left by a longer earlier record.
     */
    private void writeRecord(File file , int lineCount) throws IOException{
        StringBuilder sb = new StringBuilder();
        sb.append(file.getName());
        sb.append("&");
        sb.append(lineCount);
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");

        recordAccess.seek(0);
        recordAccess.write(sb.toString().getBytes());
    }

    public void write(String line) throws IOException {
        lineCount++;
        if(lineCount > maxLines){
            lineCount = 1;
            if(currentFile == primaryFile){
                currentFile = secondaryFile;
            }else if (currentFile == secondaryFile){
                currentFile = primaryFile;
            }

            writer.close();
            writer = new BufferedWriter(new FileWriter(currentFile));
        }
        writer.write(line + "\n");
        // Flushing and rewriting the record on every line keep the log file and the record in step
        // with the count.
        writer.flush();

        writeRecord(currentFile , lineCount);
    }
}
