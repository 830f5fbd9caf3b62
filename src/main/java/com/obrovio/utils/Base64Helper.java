package com.obrovio.utils;

import android.util.Base64;

public class Base64Helper {
	private static final String BASE64_REGEX = "^[A-Za-z0-9+/]*={0,2}$";

	/**
	 * Line breaks and spaces in the input are ignored.
	 */
	public static byte[] decode(String input){
		return Base64.decode(input, Base64.DEFAULT);
	}
	
	/**
	 * Single line, without breaks, so it can travel inside XML and JSON values.
	 */
	public static String encodeToString(byte[] input){
		return Base64.encodeToString(input, Base64.NO_WRAP);
	}
	
	/**
	 * Standard alphabet, length a multiple of 4 once line breaks are removed; empty text is not
	 * Base64 data.
	 */
	public static boolean isBase64Encoded(String input){
		String data = input.replaceAll("\\s", "");
		return data.length() > 0 && data.length() % 4 == 0 && Regex.validate(BASE64_REGEX, data);
	}
}
