package com.heytap.openid.bean;

/**
 * Reply envelope of the developer server: {code, message, data}. Code 0 means success.
 */
public class ApiResult<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
