/*
 * A key listener that admits only the listed address characters into a field and asks the soft
 * keyboard for its e-mail layout.
 */
package com.lorsalix.apparcaya.recursos;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets through the characters of an e-mail address.
 */
public class TecladoEmail extends NumberKeyListener {

	private static final char[] ACEPTADOS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@._-+".toCharArray();

	@Override
	protected char[] getAcceptedChars() {
		return ACEPTADOS;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}
}
