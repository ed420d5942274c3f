package com.lorsalix.apparcaya.recursos;

/**
 * The answer of a login (by session or by payment method): the response code (0 = logged in),
 * the session and the account's data. Read with Gson.
 */
public class ResponseAccountLogin {

	private int response;
	private String accountSession;
	private String email;
	private String name;
	private String lastName;
	private String nif;
	private String address;
	private String city;
	private String province;
	private String postalCode;
	private String advertising;
	private String phone;
	private int state;
	private double balance;

	public int getResponse() {
		return response;
	}

	public String getAccountSession() {
		return accountSession;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNif() {
		return nif;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getAdvertising() {
		return advertising;
	}

	public String getPhone() {
		return phone;
	}

	public int getState() {
		return state;
	}

	public double getBalance() {
		return balance;
	}
}
