package com.alveno.location.xunjimap.utils;

/**
 * 带错误码的异常（如 Parse 查询失败）
 */
public class IpsException extends Exception {

    private final int code;

    public IpsException(Throwable cause, int code) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
