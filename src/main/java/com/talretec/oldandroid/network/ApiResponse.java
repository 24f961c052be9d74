/*
 * Holds one decoded server envelope. Status 0 carries error, status 1 carries either data or
 * dataList as flagged by list, and -1, set by ApiRequest for unknown or undecodable bodies,
 * carries raw. ApiRequest sets only the fields that match the status, and the rest keep their Java
 * defaults.
 */
package com.talretec.oldandroid.network;

import com.talretec.oldandroid.bean.ErrorMsg;

import java.io.Serializable;
import java.util.List;

/**
 * <p>描述：响应基类</p>
 */
public class ApiResponse<T> {

    public static final int STATUS_ERROR = 0; //失败，带 error
    public static final int STATUS_OK = 1;  //成功

    private int status;
    private T data;
    private List<T> dataList;

    private ErrorMsg error;

    /**
     * True when data was a JSON array. Readers should then use getDataList rather than getData,
     * which stays null.
     */
    private boolean list;

    /**
     * 未处理的响应内容
     */
    private RawResponse raw;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setError(ErrorMsg error) {
        this.error = error;
    }

    public void setRaw(RawResponse raw) {
        this.raw = raw;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }

    public void setList(boolean list) {
        this.list = list;
    }

    public ErrorMsg getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public boolean isList() {
        return list;
    }

    /**
     * A Serializable wrapper around body text that could not be decoded into the envelope.
     */
    public static class RawResponse implements Serializable {
        private String raw;

        public RawResponse(String raw) {
            this.raw = raw;
        }
    }
}
