/*
 * Turns a string into a Date by trying epoch milliseconds first, then the pattern
 * "MM/dd/yyyy:HH:mm:ss", then trySplunkTimeModifier. That last step always throws ParseException,
 * so input that fits neither of the first two forms leaves time null.
 */
package com.splunk.df.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeParser {
    /**
     * The same layout as defaultDateFormat, written with percent codes.
     */
    public static final String FORMAT = "%m/%d/%Y:%H:%M:%S" ;
    private final static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");

    Date time = null;

    public TimeParser(String date, Date now) {
		try {
			time = new Date(Long.parseLong(date));
		} catch (NumberFormatException en) {
			try {
	            time = defaultDateFormat.parse(date);
	    	} catch (ParseException ep) {
			    try {
                    time = trySplunkTimeModifier(date, now);
                } catch (ParseException es) {
			        // This assert only fires with assertions enabled; otherwise the constructor
			        // returns with time still null.
			        assert(false);
                }

		    }
		}
    }

    public Date getTime() {
        return time;
    }

    private Date trySplunkTimeModifier(String date, Date now) throws ParseException {
	        throw new ParseException("Splunk Time Modifier formats not yet implemented", 0);
    }
}
