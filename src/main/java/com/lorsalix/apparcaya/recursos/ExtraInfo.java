package com.lorsalix.apparcaya.recursos;

import java.io.Serializable;

/**
 * One extra value of a quotation (tariffAmount, bonmlt, extraText, promo_code, ...).
 */
public class ExtraInfo implements Serializable {

	private String stringValue;
	private double doubleValue;

	public ExtraInfo(String stringValue, double doubleValue) {
		this.stringValue = stringValue;
		this.doubleValue = doubleValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public double getDoubleValue() {
		return doubleValue;
	}
}
