/*
 * Formats the current time as a UTC timestamp and parses such strings back into dates, both using
 * one shared pattern.
 */
package de.is2.sign.util;

import de.is2.sign.service.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

	
	/**
	 * Formatting in UTC ends with the zone name and offset, for example "UTC(+0000)".
	 */
	public static final String DATE_STRING = "dd.MM.yyyy HH:mm:ss z'('Z')'";
	
	
	
	public static String getUTCTimeStamp(){
		SimpleDateFormat dateformat = new SimpleDateFormat(DATE_STRING);
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateformat.format(new Date());
	}
	
	
	public static Date parseUTCTimeStamp(String timestamp){
		SimpleDateFormat dateformat = new SimpleDateFormat(DATE_STRING);
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return dateformat.parse(timestamp);
		} catch (ParseException e) {
			Log.jlog.error(e);
			// Parse failures are logged and rethrown unchecked, so callers need no ParseException
			// handling.
			throw new IllegalArgumentException(timestamp + " cannot be parsed");		
		}
	}
	
}
