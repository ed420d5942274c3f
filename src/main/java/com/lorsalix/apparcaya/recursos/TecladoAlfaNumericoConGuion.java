package com.lorsalix.apparcaya.recursos;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets through capital letters, digits and the hyphen (plates and their names).
 */
public class TecladoAlfaNumericoConGuion extends NumberKeyListener {

	private static final char[] ACEPTADOS = "ABCDEFGHIJKLMNÑOPQRSTUVWXYZabcdefghijklmnñopqrstuvwxyz0123456789- ".toCharArray();

	@Override
	protected char[] getAcceptedChars() {
		return ACEPTADOS;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
	}
}
