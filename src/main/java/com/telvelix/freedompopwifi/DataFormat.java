package com.telvelix.freedompopwifi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Conversions from different types to strings.
 */
public class DataFormat {
	/**
	 * Cache the context and other utility objects.
	 */
	private static AppContext context = null;
	/**
	 * Shared by formatTime and formatDate; every use sets the time first, so no field value
	 * carries over between calls.
	 */
	private static java.util.Calendar calendar = null;
	/**
	 * Shared by all number formatters here; each caller sets its fraction digits first, but a
	 * rounding mode set by formatBytesMb stays on this instance for later callers.
	 */
	private static NumberFormat numberFormat = null;

	/**
	 * Convert a time in milliseconds to a human-readable string.
	 * @param time Time in milliseconds
	 * @return Human-readable time string.
	 */
	public static String formatTime(Long time) {
		return formatTime(time, true);
	}
	
	/**
	 * Convert a time in milliseconds to a human-readable string.
	 * @param time Time in milliseconds
	 * @param appendMillis Append the millisecond value.
	 * @return Human-readable time string.
	 */
	public static String formatTime(Long time, Boolean appendMillis) {
		String result = "";
		// Zero returns a fixed string without touching the calendar; a null time throws
		// NullPointerException when unboxed.
		if (time == 0)
			result = "0:00:00"; 
		else {
			if (calendar == null)
				calendar = java.util.Calendar.getInstance();
			
			// Fields are read in the default time zone, so this is local clock time of day, not an
			// elapsed duration.
			calendar.setTimeInMillis(time);
			
			String minute = Integer.toString(calendar.get(java.util.Calendar.MINUTE));
			String second = Integer.toString(calendar.get(java.util.Calendar.SECOND));
			
			
			// Hours are not zero-padded, milliseconds are padded to three digits: hour 9, minute 5,
			// second 7, millisecond 42 gives "9:05:07.042", and 5 ms gives ".005".
			result = 
				Integer.toString(calendar.get(java.util.Calendar.HOUR_OF_DAY)) 
				+ ":" + ((minute.length() < 2) ? "0" : "") + minute
				+ ":" + ((second.length() < 2) ? "0" : "") + second
				+ (appendMillis ? "." + Integer.toString(1000 + calendar.get(java.util.Calendar.MILLISECOND)).substring(1) : "");
		}
		return result;
		
	}

	/**
	 * Convert a date in milliseconds past 1/1/1970 to a human-readable string.
	 * @param time Date in milliseconds
	 * @param appendYear Append the last 2 digits of the year
	 * @return Human-readable date string.
	 */
	public static String formatDate(Long time, Boolean appendYear) {
		String result = "";
		if (time == 0)
			result = "0/0" + (appendYear ? "/00" : "");
		else {
			if (calendar == null)
				calendar = java.util.Calendar.getInstance();
			
			calendar.setTimeInMillis(time);
			
			// Calendar months are zero-based, hence +1; the year keeps everything after its first
			// two characters, so 2014 prints as "14".
			result = 
				Integer.toString(calendar.get(java.util.Calendar.MONTH) + 1) 
				+ "/" + Integer.toString(calendar.get(java.util.Calendar.DAY_OF_MONTH))
				+ (appendYear ? "/" + Integer.toString(calendar.get(java.util.Calendar.YEAR)).substring(2) : "")
				;
		}
		return result;
		
	}

	/**
	 * Convert a date in milliseconds past 1/1/1970 to a human-readable date and time string.
	 * @param time Date in milliseconds
	 * @return Human-readable date and time string.
	 */
	public static String formatDateTime(Long time) {
		return formatDateTime(time, true);
	}

	/**
	 * Convert a date in milliseconds to a human-readable date and time string.
	 * @param time Time in milliseconds
	 * @param appendMillis Append the millisecond value.
	 * @return Human-readable date and time string.
	 */
	public static String formatDateTime(Long time, Boolean appendMillis) {
		String result = "";
		if (time == 0)
			result = "0/0/00 0:00:00";
		else
			result = formatDate(time, true)	+ " " + formatTime(time, appendMillis);
		return result;
		
	}

	/**
	 * Convert a time in milliseconds to a human-readable elapsed string.
	 * @param time Time in milliseconds
	 * @return Human-readable elapsed string.
	 */
	public static String formatElapsed(Long time) {
		return formatElapsed(time, true);
	}

	/**
	 * Convert a time in milliseconds to a human-readable elapsed string.
	 * @param time Time in milliseconds
	 * @param appendMillis Append the millisecond value.
	 * @return Human-readable elapsed string.
	 */
	public static String formatElapsed(Long time, Boolean appendMillis) {
		Long second = time/1000;
		Long day = 0L, hour = 0L, minute = 0L;
		// Fraction of a second in [0, 1): for 1234 ms, second is 1 and millisecond is 0.234.
		Double millisecond = (new Double(time) - (double)second*1000)/1000.0;
		
		// Zero day, hour and minute parts are omitted but seconds always print: 90061500 ms gives
		// "1d 1h 1m 1.5s".
		if (second >= 86400){
			day = second/86400;
			second = second - (day*86400);
		}

		if (second >= 3600){
			hour = second/3600;
			second = second - (hour*3600);
		}

		if (second >= 60){
			minute = second/60;
			second = second - (minute*60);
		}
		
		return
			(day > 0 ? day.toString() + "d " : "")
			+ (hour > 0 ? hour.toString() + "h " : "")
			+ (minute > 0 ? minute.toString() + "m " : "")
			+ (second.toString())
			+ (appendMillis && millisecond>0 ? millisecond.toString().replace("0.", ".") : "")
			+ ("s");
		
	}

	/**
	 * Convert a size in bytes to a human-readable string, with one decimal place.
	 * @param bytes Size in bytes
	 * @return Human-readable size string.
	 */
	public static String formatBytes(Long bytes) {
		return formatBytes(bytes, 0, 1);
		
	}

	/**
	 * Convert a size in bytes to a human-readable string.
	 * @param bytes Size in bytes
	 * @param decimalPlaces Number of decimal places to include.
	 * @return Human-readable size string.
	 */
	public static String formatBytes(Long bytes, Integer decimalPlaces) {
		return formatBytes(bytes, 0, decimalPlaces);
	}
	
	/**
	 * Convert a size in bytes to a human-readable string.
	 * @param bytes Size in bytes.
	 * @param unit Power of ten to scale the size by.
	 * @param decimalPlaces Number of decimal places to include.
	 * @return Human-readable size string.
	 */
	public static String formatBytes(Long bytes, Integer unit, Integer decimalPlaces) {
		String result = "";

		// Scale factor is 10^unit, so unit 0 leaves the size unchanged.
		Float factor = (float)Math.pow(10.0, unit);
		
		if (numberFormat == null) 
			numberFormat = java.text.NumberFormat.getInstance();

		numberFormat.setMaximumFractionDigits(decimalPlaces);

		Float base = (float)getUnitBase();
		// Dividing by the base first yields kilobytes: 2500000 bytes is 2500 KB, which prints as
		// "2.5 MB".
		Float value = bytes/base*factor;
		
		if (value < base) 
			result = numberFormat.format(value) + " KB";
		else if (value < base*base) 
			result = numberFormat.format(value/base) + " MB";
		else 
			result = numberFormat.format(value/(base*base)) + " GB";
		
		return result;
	}

	/**
	 * Convert a size in bytes to a human-readable string, in megabytes.
	 * @param bytes Size in bytes
	 * @return Human-readable size string.
	 */
	public static String formatBytesMb(Long bytes) {
		return formatBytesMb(bytes, 0, 1);
	}

	/**
	 * Convert a size in bytes to a human-readable string, in megabytes.
	 * @param bytes Size in bytes
	 * @param decimalPlaces Number of decimal places to include.
	 * @return Human-readable size string.
	 */
	public static String formatBytesMb(Long bytes, Integer decimalPlaces) {
		return formatBytesMb(bytes, 0, decimalPlaces);
	}
	
	/**
	 * Convert a size in bytes to a human-readable string, in megabytes.
	 * @param bytes Size in bytes.
	 * @param unit Power of ten to scale the size by.
	 * @param decimalPlaces Number of decimal places to include.
	 * @return Human-readable size string.
	 */
	public static String formatBytesMb(Long bytes, Integer unit, Integer decimalPlaces) {
		String result = "";

		Float factor = (float)Math.pow(10.0, unit);
		
		if (numberFormat == null) 
			numberFormat = java.text.NumberFormat.getInstance();

		numberFormat.setMaximumFractionDigits(decimalPlaces);
		// NumberFormat.setRoundingMode exists only from API level 9; older devices keep the
		// default rounding.
		if (android.os.Build.VERSION.SDK_INT >= 9)
			numberFormat.setRoundingMode(RoundingMode.HALF_UP);

		Float base = (float)getUnitBase();
		// The input is divided by the base twice before the MB label: 2500000 gives 2.5, which
		// prints as "2.5 MB".
		Float value = bytes/base/base*factor;
		
		if (value < base) 
			result = numberFormat.format(value) + " MB";
		else if (value < base*base) 
			result = numberFormat.format(value/base) + " GB";
		else 
			result = numberFormat.format(value/(base*base)) + " TB";
		
		return result;
	}

	/**
	 * Convert a transfer rate in bytes per second to a human-readable bitrate string.
	 * @param bps Transfer rate in bytes per second.
	 * @return Human-readable bitrate string.
	 */
	public static String formatBitrate(Long bps) {
		return formatBitrate(bps, 1);
	}
	
	/**
	 * Convert a transfer rate in bytes per second to a human-readable bitrate string.
	 * @param bps Transfer rate in bytes per second.
	 * @param decimalPlaces Number of decimal places to include.
	 * @return Human-readable bitrate string.
	 */
	public static String formatBitrate(Long bps, Integer decimalPlaces) {
		String result = "";
		
		if (numberFormat == null) 
			numberFormat = java.text.NumberFormat.getInstance();

		numberFormat.setMaximumFractionDigits(decimalPlaces);

		// Bytes per second become bits; values under the base print unscaled, so 200 gives 1600
		// bits, printed as "1.6 Kbps".
		Long bits = bps * 8;
		if (bits < getUnitBase()) 
			result = numberFormat.format(bits) + " bps";
		else {
			Float base = (float)getUnitBase();
			Float value = bits/base;
			
			if (value < base) 
				result = numberFormat.format(value) + " Kbps";
			else if (value < base*base) 
				result = numberFormat.format(value/base) + " Mbps";
			else 
				result = numberFormat.format(value/(base*base)) + " Gbps";
		}
		
		return result;
	}

	
	/**
	 * Get the base value for converting units (i.e. 1000 or 1024).
	 * @return Base for unit conversion.
	 */
	public static Long getUnitBase() {
		// Decimal base; every size and rate formatter here scales by this value.
		return 1000L;
	}
	
	/**
	 * Convert an exception stack trace to a string.
	 * @param ex Exception thrown.
	 * @return String representation of the stack trace.
	 */
	public static String stackTraceToString(Throwable ex) {
	    // Returned if printing the trace throws, which includes a null ex.
	    String stack = "Unable to get stack trace";
	    
	    try {
		    final StringWriter sw = new StringWriter();
		    final PrintWriter pw = new PrintWriter(sw);
		    ex.printStackTrace(pw);
		    stack = sw.toString(); 
	    } catch (Exception e) {	    }
	    
	    return stack;
	}

	/**
	 * Convert a boolean value to a string.
	 * @param value The boolean value.
	 * @return String representation of the value.
	 */
	public static String booleanToString(Boolean value) {
		return value.toString();
	}

	/**
	 * Convert an integer value to a string.
	 * @param value The integer value.
	 * @return String representation of the value.
	 */
	public static String integerToString(Integer value) {
		return value.toString();
	}

	/**
	 * Convert a long value to a string.
	 * @param value The long value.
	 * @return String representation of the value.
	 */
	public static String longToString(Long value) {
		return value.toString();
	}

	/**
	 * Convert a primitive to an object.
	 * @param value The number value.
	 * @return Double object.
	 */
	public static Double boxDouble(Double value) {
		// A null value throws NullPointerException.
		return value.doubleValue();
	}

	/**
	 * Generate the specified number of spaces in a string.
	 * @param count Number of spaces.
	 * @return String with indicated number of spaces.
	 */
	public static String spaces(Integer count) {
		String result = "";
		
		// Zero or a negative count gives an empty string.
		while (count > 0) {
			result += " ";
			count--;
		}
		
		return result;
		
	}
}
