/*
 * Read-only holder of one account response; a caller checks getCode against 200 before relying on
 * getObj.
 */
package com.pridenor.minimalist.scanning.loginAndVip.model;

/**
 * The backend's answer for account calls: code 200 on success, msg, and the user as obj.
 */
public class ApiModel {
    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
