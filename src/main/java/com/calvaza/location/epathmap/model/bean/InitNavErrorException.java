package com.calvaza.location.epathmap.model.bean;

public class InitNavErrorException extends com.quarovia.location.ipsmap.model.bean.InitNavErrorException {

    public InitNavErrorException(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
