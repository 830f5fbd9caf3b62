package com.obrovio.data;

/**
 * Class for seting global configuration of the solcution
 */
public class Configuration {

	private static boolean mUseDatetimeOffset = true;

	public static void setUseDatetimeOffset(boolean pUseDatetimeOffset){
		mUseDatetimeOffset = pUseDatetimeOffset;
	}
	
	public static boolean isUseDatetimeOffset(){
		return mUseDatetimeOffset;
	}
}
