/*
 * Converts date-time strings between an ISO-like form (2014-02-11T18:53:47, with an optional .SSS
 * part and +hh:mm offset) and a dd/MM/yyyy HH:mm:ss form, and also compares or reformats such
 * strings. Each conversion first checks its input against the anchored regexes of the source form.
 * It then picks a SimpleDateFormat for plain or millisecond precision, parses, and formats into
 * the other form. Input that matches no regex or fails to parse yields a fixed 1970 epoch string
 * instead of an exception. Formatters are created on each call, so no state is shared.
 */
package com.obrovio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime {
	public static final String NET_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";//Completo es 2014-02-11T18:53:47.000+00:00
	public static final String NET_DATETIME_FORMAT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";//Completo es 2014-02-11T18:53:47.963+00:00
	public static final String NET_DATETIME_REGEX = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$";
	public static final String NET_DATETIME_REGEX_TZ = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\+\\d{2}:\\d{2}$";
	public static final String NET_DATETIME_REGEX_MS = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$";
	public static final String NET_DATETIME_REGEX_MS_TZ = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}\\+\\d{2}:\\d{2}$";
	/**
	 * Fraction digits that the millisecond part is padded to, because SSS reads "9" as 9 ms rather
	 * than 900.
	 */
	final static int TOTAL_MS = 3;

	public static final String AMPLUS_DATETIME_FORMAT = "dd/MM/yyyy HH:mm:ss";//Completo es 11/02/2014 18:53:47
	public static final String AMPLUS_DATETIME_FORMAT_MS = "dd/MM/yyyy HH:mm:ss.SSS";//Completo es 11/02/2014 18:53:47.963
	public static final String AMPLUS_DATETIME_REGEX = "^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$";
	public static final String AMPLUS_DATETIME_REGEX_MS = "^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$";
	public static final String AMPLUS_DATE_FORMAT = "dd/MM/yyyy";
	public static final String AMPLUS_DATE_REGEX = "^\\d{2}/\\d{2}/\\d{4}$";
	public static final String AMPLUS_TIME_FORMAT = "HH:mm:ss";
	public static final String AMPLUS_TIME_REGEX = "^\\d{2}:\\d{2}:\\d{2}$";
	
	/**
	 * Selects which set of regexes getDateTimeFormatType tests.
	 */
	enum DateTimeType { AMPlus, NET }
	/**
	 * Other means no regex matched; the format getters then return null and callers fall back to
	 * the epoch string.
	 */
	enum DateTimeFormatType { Normal, Milisecond, Other }
	
	public static String getAMPlusDateTime(String strDate){
		
		// A negative offset such as -03:00 matches no NET regex, so it is classed as Other and
		// gives the epoch result.
		DateTimeFormatType formatType = getDateTimeFormatType(DateTimeType.NET, strDate);
		SimpleDateFormat sdfNET = getNetFormat(formatType);
		SimpleDateFormat sdfAMPlus;
		
		if(sdfNET == null){
			return "01/01/1970 00:00:00";
		}
		Date fecha = null;		
		
		try {
		
			// Example: "2014-02-11T18:53:47.96+01:00" is padded to ".960+01:00" and is then
			// written as "11/02/2014 18:53:47.960".
			if(formatType == DateTimeFormatType.Milisecond)
				strDate = getDateTimeWithTotalMiliseconds(TOTAL_MS, strDate);
			
			// DateFormat.parse(String) stops where the pattern ends, so a trailing +hh:mm is not
			// read and the time is taken in the default time zone.
			fecha = sdfNET.parse(strDate);
			sdfAMPlus = getAMPlusFormat(formatType);
			strDate = sdfAMPlus.format(fecha);
								
		} catch (ParseException e) {
			e.printStackTrace();
			return "01/01/1970 00:00:00";
		}
		
		return strDate;
	}
	
	public static String getAMPlusDateTime(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT,Locale.ENGLISH);
		return sdf.format(date);
	}
	
	public static String getAMPlusDateTime(){
		return getAMPlusDateTime(Calendar.getInstance().getTime());
	}
	
	public static String getNETDateTime(String strDate, boolean useOffset){
		
		DateTimeFormatType formatType = getDateTimeFormatType(DateTimeType.AMPlus, strDate);
		SimpleDateFormat sdfAMPlus = getAMPlusFormat(formatType);
		SimpleDateFormat sdfNET;
		String offset = "";
		
		if(sdfAMPlus == null){
			return "1970-01-01T00:00:00.000+00:00";
		}		
		
		Date fecha = null;	
		try {			
			fecha = sdfAMPlus.parse(strDate);
			
			if(useOffset){
				// The offset is that of the default time zone at the parsed instant, so daylight
				// saving is honoured; inserting ':' after the sign and hours turns "+0100" into
				// "+01:00".
				SimpleDateFormat sdfTZ = new SimpleDateFormat("Z",Locale.ENGLISH);
				StringBuilder sb = new StringBuilder(sdfTZ.format(fecha));
				sb.insert(3, ':');
				offset = sb.toString();
			}
			
			sdfNET = getNetFormat(formatType);
			// Milliseconds appear only when the input had them: "11/02/2014 18:53:47" in a +01:00
			// zone gives "2014-02-11T18:53:47+01:00".
			strDate = sdfNET.format(fecha) + offset;
								
		} catch (ParseException e) {
			e.printStackTrace();
			return "1970-01-01T00:00:00.000+00:00";
		}
		
		return strDate;
	}
	
	public static String getNETDateTime(String strDate){
		return getNETDateTime(strDate, true);
	}
	
	public static String getNETDateTime(){
		return getNETDateTime(Calendar.getInstance().getTime());
	}
	
	public static String getNETDateTime(Date date){
		// Formatting without .SSS drops the date's milliseconds before delegating, and the offset
		// is always appended.
		SimpleDateFormat sdf = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT, Locale.ENGLISH);
		return getNETDateTime(sdf.format(date));
	}
	
	public static String convertDateTime(String inputDate, String sourceFormat, String targetFormat){
		SimpleDateFormat sdfAMPlus = new SimpleDateFormat(sourceFormat,Locale.ENGLISH);
		Date fecha = null;	
		try {
			fecha = sdfAMPlus.parse(inputDate);
			// The target formatter uses the default locale, unlike the source one; a parse failure
			// returns an empty string.
			SimpleDateFormat sdfTemp = new SimpleDateFormat(targetFormat);
			return sdfTemp.format(fecha);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public static boolean isDateBefore(String before, String after){
		// Both strings must begin with dd/MM/yyyy HH:mm:ss; equal instants and unparseable input
		// both give false.
		SimpleDateFormat sdf = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT,Locale.ENGLISH);
		try {
			return sdf.parse(before).before(sdf.parse(after));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean isDateAfter(String after, String before){
		SimpleDateFormat sdf = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT,Locale.ENGLISH);
		try {
			return sdf.parse(after).after(sdf.parse(before));
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static Date getCurrentDate(){
		return Calendar.getInstance().getTime();
	}	
	
	/**
	 * Plain precision is tested before milliseconds; for NET input a +hh:mm suffix is accepted and
	 * keeps the same precision.
	 */
	private static DateTimeFormatType getDateTimeFormatType(DateTimeType type, String date){
		
		if(type == DateTimeType.AMPlus){
			if(Regex.validate(AMPLUS_DATETIME_REGEX, date))
				return DateTimeFormatType.Normal;
			
			if(Regex.validate(AMPLUS_DATETIME_REGEX_MS, date))
				return DateTimeFormatType.Milisecond;
			
		}else if(type == DateTimeType.NET){
			if(Regex.validate(NET_DATETIME_REGEX, date))
				return DateTimeFormatType.Normal;
		
			if(Regex.validate(NET_DATETIME_REGEX_TZ, date))
				return DateTimeFormatType.Normal;
			
			if(Regex.validate(NET_DATETIME_REGEX_MS, date))
				return DateTimeFormatType.Milisecond;
			
			if(Regex.validate(NET_DATETIME_REGEX_MS_TZ, date))
				return DateTimeFormatType.Milisecond;
			
		}
		
		return DateTimeFormatType.Other;
		
	}
	
	private static SimpleDateFormat getNetFormat(DateTimeFormatType type){
		SimpleDateFormat sdf = null;
		
		if(type == DateTimeFormatType.Normal){
			sdf = new SimpleDateFormat(NET_DATETIME_FORMAT,Locale.ENGLISH);	
		}else if(type == DateTimeFormatType.Milisecond){			
			sdf = new SimpleDateFormat(NET_DATETIME_FORMAT_MS,Locale.ENGLISH);
		}
		
		return sdf;
	}
	
	private static SimpleDateFormat getAMPlusFormat(DateTimeFormatType type){
		SimpleDateFormat sdf = null;
		
		if(type == DateTimeFormatType.Normal){
			sdf = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT,Locale.ENGLISH);	
		}else if(type == DateTimeFormatType.Milisecond){			
			sdf = new SimpleDateFormat(AMPLUS_DATETIME_FORMAT_MS,Locale.ENGLISH);
		}
		
		return sdf;
	}	
	
	/**
	 * Pads the fraction after '.' with zeros up to total digits, before any "+hh:mm" offset:
	 * ":47.9" becomes ":47.900" and ":47.96+01:00" becomes ":47.960+01:00". Longer fractions are
	 * returned unchanged.
	 */
	private static String getDateTimeWithTotalMiliseconds(int total, String date){
		String result = date;
		String add = "0";
		// The fraction ends at '+' when an offset follows, otherwise at the end of the string;
		// callers pass only strings that matched a millisecond regex, so '.' is present.
		int end = date.indexOf("+") >= 0 ? date.indexOf("+") : date.length();
		int totalHere = end - date.indexOf(".") - 1;		
		
		if(totalHere < total){
				
			// Trace for total 3 and one digit: at i=2 there is no match and add becomes "00"; at
			// i=1 it matches and those two zeros are inserted at end.
			for(int i = total-1; i > 0; i--){
				
				if(totalHere == i){
					result = date.substring(0, end) + add + date.substring(end);
					break;
				}
				
				add = add + "0";
			}
			
		}
		
		return result;
	}
	
}
