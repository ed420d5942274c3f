package com.lorsalix.apparcaya.recursos;

/**
 * An answer of the web service that carries only its response code.
 */
public class ResponseSimple {

	private int response;

	public ResponseSimple(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}
}
