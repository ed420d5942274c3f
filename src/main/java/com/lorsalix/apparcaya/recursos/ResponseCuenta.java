package com.lorsalix.apparcaya.recursos;

/**
 * The answer of an account call: its response code (> 0 done), the server's error text and,
 * for a registration or a login, the session.
 */
public class ResponseCuenta extends ResponseSimple {

	private String error;
	private String accountSession;

	public ResponseCuenta(int response, String error, String accountSession) {
		super(response);
		this.error = error;
		this.accountSession = accountSession;
	}

	/** The session that a registration or a login by password opens. */
	public String getAccountSession() {
		return accountSession;
	}

	public String getError() {
		return error;
	}
}
