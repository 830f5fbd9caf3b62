package com.obrovio.utils;

import java.util.regex.Pattern;

public class Regex {
	/**
	 * True when the whole input matches the expression; a null input never matches.
	 */
	public static boolean validate(String regex, String input){
		if (input == null)
			return false;
		return Pattern.compile(regex).matcher(input).matches();
	}
}
