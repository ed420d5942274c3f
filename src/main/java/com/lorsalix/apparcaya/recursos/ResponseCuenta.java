package com.lorsalix.apparcaya.recursos;

/**
 * The answer of an account call: its response code (> 0 done) and the server's error text.
 */
public class ResponseCuenta extends ResponseSimple {

	private String error;

	public ResponseCuenta(int response, String error) {
		super(response);
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
