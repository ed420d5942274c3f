package com.lorsalix.apparcaya.data.model;

import com.lorsalix.apparcaya.recursos.ResultWs;

/**
 * The failed answer of a payment, subscription or recharge, kept until ActionKO reports it.
 */
public class CurrentPaymentError {

    private ResultWs resultWs;
    private int code;

    public CurrentPaymentError(ResultWs resultWs, int code) {
        this.resultWs = resultWs;
        this.code = code;
    }

    public ResultWs getResultWs() {
        return resultWs;
    }

    public int getCode() {
        return code;
    }
}
