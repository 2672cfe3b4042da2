package com.quarovia.location.ipsmap.model.bean;

/**
 * 导航初始化状态：错误码 + 说明（12 为地图加载完成）
 */
public class InitNavErrorException extends Exception {

    private final int errorCode;

    public InitNavErrorException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
