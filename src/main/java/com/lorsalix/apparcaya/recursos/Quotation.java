/*
 * Serializable price quote holding gross, commission, minimum commission, percentage commission,
 * discount, net, maximum, minimum and service amounts. It also holds start and timeout dates,
 * expiry data, extra info keyed by string, cost stretches and an Action. Apart from getExpire,
 * which derives its value from the clock, the values are only stored and returned; nothing here
 * computes one amount from another. Equality needs both the same _id and the same amount, while
 * the hash code uses only _id.
 */
package com.lorsalix.apparcaya.recursos;

import com.lorsalix.apparcaya.data.model.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Quotation implements Serializable{
	private Date start;
	private Date timeOut;
	private double amount;
	/**
	 * Stored and printed by toString, but getExpire ignores it and works from expireTimestamp.
	 */
	private long expire;
	private double comAmount;
	private double minComAmount;
	private double percentComAmount;
	private double discount;
	private double nettAmount;
	private double maxAmount;
	private double minAmount;
	private int _id;
	private HashMap<String, ExtraInfo> extraInfo;
	/**
	 * Filled from the constructor's suggestedMaxTime argument.
	 */
	private int acumulatedTime;
	/**
	 * getExpire treats this as epoch seconds.
	 */
	private long expireTimestamp;
	private ArrayList<CostStretch> costStretch;
	private Action mAction;
	private double serviceAmount;

	/**
	 * The argument order differs from the field order, so positional mistakes compile silently
	 * when values share a type. The collections and the Action are stored by reference.
	 */
	public Quotation(double amount, Date start, Date timeOut, long expire, long expireTimestamp, int _id, double comAmount, double minComAmount, double percentComAmount, double discount, double nettAmount,
					 double maxAmount, double minAmount, int suggestedMaxTime, HashMap<String, ExtraInfo> extraInfo, ArrayList<CostStretch> costStretch, Action action, double serviceAmount) {
		super();
		this.amount = amount;
		this.start = start;
		this.timeOut = timeOut;
		this.expire = expire;
		this._id = _id;
		this.comAmount = comAmount;
		this.minComAmount = minComAmount;
		this.percentComAmount = percentComAmount;
		this.discount = discount;
		this.nettAmount = nettAmount;
		this.maxAmount = maxAmount;
		this.minAmount = minAmount;
		this.extraInfo = extraInfo;
		this.acumulatedTime = suggestedMaxTime;
		this.costStretch = costStretch;
		this.expireTimestamp = expireTimestamp;
		this.mAction = action;
		this.serviceAmount = serviceAmount;
	}
	public double getAmount() {
		return this.amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public Date getStart() {
		return this.start;
	}
	public void setStart(Date start) {
		this.start = start;
	}
	public Date getTimeOut() {
		return this.timeOut;
	}
	public void setTimeOut(Date timeOut) {
		this.timeOut = timeOut;
	}
	
	// Seconds left until expireTimestamp
	public long getExpire() {
		// Integer division drops the milliseconds. For example, expireTimestamp 5000 and a clock
		// of 4,880,400 ms give 5000 - 4880 = 120 seconds; once the timestamp has passed the value
		// is negative.
		return (expireTimestamp - (System.currentTimeMillis()/1000));
	}
	/**
	 * Changes only the value shown by toString, not what getExpire returns.
	 */
	public void setExpire(long expire) {
		this.expire = expire;
	}
	public int get_id() {
		return this._id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	
	public double getComAmount() {
		return this.comAmount;
	}
	public void setComAmount(double comAmount) {
		this.comAmount = comAmount;
	}
	public double getDiscount() {
		return this.discount;
	}
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	public double getNettAmount() {
		return this.nettAmount;
	}
	public void setNettAmount(double nettAmount) {
		this.nettAmount = nettAmount;
	}
	public double getMinComAmount() {
		return this.minComAmount;
	}
	public void setMinComAmount(double minComAmount) {
		this.minComAmount = minComAmount;
	}
	public double getPercentComAmount() {
		return this.percentComAmount;
	}
	public void setPercentComAmount(double percentComAmount) {
		this.percentComAmount = percentComAmount;
	}
	public int getAcumulatedTime() {
		return acumulatedTime;
	}

	public void setAcumulatedTime(int acumulatedTime) {
		this.acumulatedTime = acumulatedTime;
	}

	public long getExpireTimestamp() {
		return expireTimestamp;
	}

	public void setExpireTimestamp(long expireTimestamp) {
		this.expireTimestamp = expireTimestamp;
	}

	public double getServiceAmount() {
		return serviceAmount;
	}

	public void setServiceAmount(double serviceAmount) {
		this.serviceAmount = serviceAmount;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing only _id stays consistent with equals, because equal quotes always share an _id.
		result = prime * result + _id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Quotation other = (Quotation) obj;
		if (_id != other._id)
			return false;
		// Quotes with the same _id but different amounts are unequal yet share a hash code, so
		// hash maps keep them as separate entries in one bucket.
		return amount == other.amount;
	}

	public ArrayList<CostStretch> getCostStretch() {
		return costStretch;
	}

	public void setCostStretch(ArrayList<CostStretch> costStretch) {
		this.costStretch = costStretch;
	}

	public HashMap<String, ExtraInfo> getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(HashMap<String, ExtraInfo> extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	/**
	 * Prints only amount, the dates, the stored expire, _id, comAmount and discount.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Quotation [amount=");
		builder.append(this.amount);
		builder.append(", ");
		// Null dates are left out entirely, along with their separators.
		if (this.start != null) {
			builder.append("start=");
			builder.append(this.start);
			builder.append(", ");
		}
		if (this.timeOut != null) {
			builder.append("timeOut=");
			builder.append(this.timeOut);
			builder.append(", ");
		}
		builder.append("expire=");
		builder.append(this.expire);
		builder.append(", _id=");
		builder.append(this._id);
		builder.append(", comAmount=");
		builder.append(this.comAmount);
		builder.append(", discount=");
		builder.append(this.discount);
		builder.append("]");
		return builder.toString();
	}

	public double getMaxAmount() {
		return this.maxAmount;
	}

	public void setMaxAmount(double maxAmount) {
		this.maxAmount = maxAmount;
	}

	public double getMinAmount() {
		return this.minAmount;
	}

	public void setMinAmount(double minAmount) {
		this.minAmount = minAmount;
	}

	public Action getmAction() {
		return mAction;
	}

	public void setmAction(Action mAction) {
		this.mAction = mAction;
	}
}
