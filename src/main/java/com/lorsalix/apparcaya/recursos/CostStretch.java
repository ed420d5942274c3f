/*
 * Serializable holder for one cost step: a time-out Date, a Double amount and an accumulated time
 * count, set through the constructor or setters without checks.
 */
package com.lorsalix.apparcaya.recursos;

import java.io.Serializable;
import java.util.Date;

public class CostStretch implements Serializable {
    private Date timeOut;
    /**
     * A boxed Double, so it may be null, and getAmount then returns that null.
     */
    private Double amount;
    private int acumulatedTime;

    public CostStretch(Date timeOut, Double amount, int acumulatedTime) {
        this.timeOut = timeOut;
        this.amount = amount;
        this.acumulatedTime = acumulatedTime;
    }

    public Date getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Date timeOut) {
        this.timeOut = timeOut;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public int getAcumulatedTime() {
        return acumulatedTime;
    }

    public void setAcumulatedTime(int acumulatedTime) {
        this.acumulatedTime = acumulatedTime;
    }
}
