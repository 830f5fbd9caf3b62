/*
 * Turns text into hex character codes and back; the reverse reads the hex two digits per
 * character.
 */
package com.obrovio.utils;

public class StringToHex {
	public static String convertStringToHex(String str){
		char[] chars = str.toCharArray();
		StringBuffer hex= new StringBuffer();
		
		for(int i = 0; i < chars.length; i++){
			// Codes are not zero-padded: 'I' gives "49", a tab gives "9".
			hex.append(Integer.toHexString(chars[i]));
		}
		
		return hex.toString();
	}
	
	public static String convertHexToString(String hex){
		StringBuilder sb = new StringBuilder();
	    
		//49204c6f7665204a617661 split into two characters 49, 20, 4c...
	    for( int i=0; i<hex.length()-1; i+=2 ){
	        
	        String output = hex.substring(i, (i + 2));
	        int decimal = Integer.parseInt(output, 16);

	        sb.append( (char) decimal );
	    }
	    
	    return sb.toString();
	}
}
