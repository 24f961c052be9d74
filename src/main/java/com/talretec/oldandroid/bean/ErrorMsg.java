/*
 * Pairs an error number with a message; the one-argument constructor leaves the number at 0, and
 * toString prints both as "error no=…, msg=…". Both values can be changed after construction
 * through the setters.
 */
package com.talretec.oldandroid.bean;

/**
 * user same field across different bean request to server errors
 */

public class ErrorMsg {
    private int no;
    private String msg;

    public ErrorMsg(String msg) {
        this.msg = msg;
    }

    public ErrorMsg(int no,String msg){
        this.no=no;
        this.msg=msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getNo() {
        return no;
    }

    public void setNo(int no) {
        this.no = no;
    }

    @Override
    public String toString(){
        return "error no="+getNo()+", msg="+getMsg();
    }

}
