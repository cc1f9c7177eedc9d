/*
 * Parses interval strings such as "5m" or "30" into a quantity and a unit and converts them to
 * seconds. It also provides static helpers that round millisecond timestamps down to year, month,
 * day, hour, minute or five-minute boundaries. parse takes the first run of digits and letters,
 * and getTimeUnit reads the letters as an enum constant and folds them into one of six canonical
 * units.
 */
package com.splunk.df.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;

public class TimeInterval {
    /**
     * Counts in seconds, using a 30-day month and a 365-day year, the same as getSeconds.
     */
    public static long ONE_YEAR = 365 * 24 * 60 * 60;
    public static long ONE_MONTH = 30 * 24 * 60 * 60;
    public static long ONE_DAY = 24 * 60 * 60;
    public static long ONE_HOUR = 60 * 60;
    public static long FIVE_MINUTES = 5 * 60;
    public static long TEN_MINUTES = 10*60;
    public static long ONE_MINUTE = 60;

    private int timeQty;
    private TIMEUNIT timeUnit;

    // regex to split <TimeInt> of the form 1m 1min 3mins 5seconds etc.
    static final String TIME_INTERVAL_REGEX = "(\\d+)([a-zA-Z]*)";
    /**
     * Each unit appears under several spellings so that an upper-cased suffix can be read with
     * valueOf; a suffix not listed here, such as "sec" or "w", makes valueOf throw
     * IllegalArgumentException.
     */
    static public enum TIMEUNIT {
        YEAR, YEARS, Y, MONTH, MONTHS, MON, MONS, DAY, DAYS, D, HOUR, HOURS, H, MINUTE, MINUTES, MIN, MINS, M, SECOND, SECONDS, SECS, S
    }

    static final Pattern timeIntervalPattern = Pattern.compile(TIME_INTERVAL_REGEX);

    private static TIMEUNIT getTimeUnit(String timeUnitStr) {
        String defaultTimeUnitStr = new String("s");
        // A bare number such as "30" has an empty suffix and is read as seconds.
        if (timeUnitStr.isEmpty()) {
            timeUnitStr = defaultTimeUnitStr;
        }

        // Upper-casing lets "Mins" and "mins" both match MINS, which is then folded to MINUTE.
        return normalizeTimeUnit(TIMEUNIT.valueOf(timeUnitStr.toUpperCase()));
    }

    private static TIMEUNIT normalizeTimeUnit(TIMEUNIT timeUnit) {
        TIMEUNIT result = null;
        // Every constant has a case here, so any value valueOf accepts maps to SECOND, MINUTE,
        // HOUR, DAY, MONTH or YEAR.
        switch(timeUnit) {
            case S:
            case SECOND:
            case SECONDS:
            case SECS:
                result = TIMEUNIT.SECOND;
                break;
            case M:
            case MIN:
            case MINUTE:
            case MINUTES:
            case MINS:
                result = TIMEUNIT.MINUTE;
                break;
            case H:
            case HOUR:
            case HOURS:
                result = TIMEUNIT.HOUR;
                break;
            case D:
            case DAY:
            case DAYS:
                result = TIMEUNIT.DAY;
                break;
            case MON:
            case MONS:
            case MONTH:
            case MONTHS:
                result = TIMEUNIT.MONTH;
                break;
            case Y:
            case YEAR:
            case YEARS:
                result = TIMEUNIT.YEAR;
                break;
        }
        return result;
    }

    /**
     * Accepts any spelling, not only the canonical ones, so getSeconds has to handle every
     * constant.
     */
    public TimeInterval(int quantity, TIMEUNIT timeUnit) {
        this.timeQty = quantity;
        this.timeUnit = timeUnit;
    }

    /**
     * For example 5 MINUTE gives 300. The product is computed in int, so it is correct only while
     * it fits: up to 68 years, 828 months or 24855 days.
     */
    public long getSeconds() {
        long result = 0;
        switch(timeUnit) {
            case S:
            case SECOND:
            case SECONDS:
            case SECS:
                result = timeQty;
                break;
            case M:
            case MIN:
            case MINUTE:
            case MINUTES:
            case MINS:
                result = timeQty*60;
                break;
            case H:
            case HOUR:
            case HOURS:
                result = timeQty*60*60;
                break;
            case D:
            case DAY:
            case DAYS:
                result = timeQty*60*60*24;
                break;
            case MON:
            case MONS:
            case MONTH:
            case MONTHS:
                result = timeQty*60*60*24*30;
                break;
            case Y:
            case YEAR:
            case YEARS:
                result = timeQty*60*60*24*365;
                break;
            default:
                // Reached only by an enum constant that has no case above.
                throw new UnsupportedOperationException();
        }
        return result;
    }

    public TIMEUNIT getTimeUnit() {
        return timeUnit;
    }

    public int getQuantity() {
        return timeQty;
    }

    /**
     * find() searches anywhere in the string, so "every 10min" gives 10 MINUTE and "5m30s" gives 5
     * MINUTE with the rest ignored. With no digits, find fails and group throws
     * IllegalStateException; too many digits make parseInt throw NumberFormatException.
     */
    public static TimeInterval parse(String timeIntervalString) {
        Matcher matcher = timeIntervalPattern.matcher(timeIntervalString);

        // matcher.group(0) returns the entire match and does not include any groups
        assert(matcher.groupCount() == 2);

        matcher.find();

        int timeQty = Integer.parseInt(matcher.group(1));

        // Units default to seconds when the units group is empty
        TIMEUNIT timeUnit = getTimeUnit(matcher.group(2));

        return new TimeInterval(timeQty, timeUnit);
    }

    @Override
    public String toString() {
        // Prints the quantity followed by the enum name, e.g. "5MINUTE", which parse reads back as
        // the same interval.
        return this.timeQty + this.timeUnit.toString();
    }

    public static long snapToYear(long timestamp) {
        // DateUtils.truncate works through a Calendar in the JVM default time zone, so boundaries
        // here and in the methods below are local-time boundaries.
        return DateUtils.truncate(new Date(timestamp), Calendar.YEAR).getTime();
    }

    public static long snapToMonth(long timestamp) {
        return DateUtils.truncate(new Date(timestamp), Calendar.MONTH).getTime();
    }

    public static long snapToDay(long timestamp) {
        return DateUtils.truncate(new Date(timestamp), Calendar.DAY_OF_MONTH).getTime();
    }

    public static long snapToHour(long timestamp) {
        return DateUtils.truncate(new Date(timestamp), Calendar.HOUR_OF_DAY).getTime();
    }

    public static long snapToMinute(long timestamp) {
        return DateUtils.truncate(new Date(timestamp), Calendar.MINUTE).getTime();
    }

    public static long snapToFiveMinutes(long timestamp) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date(timestamp));
        int unroundedMinutes = calendar.get(Calendar.MINUTE);
        // For 10:37:42, mod is 2, so the time moves back to 10:35:42 and is then truncated to
        // 10:35:00.
        int mod = unroundedMinutes % 5;
        calendar.add(Calendar.MINUTE, -mod);

        return DateUtils.truncate(calendar.getTime(), Calendar.MINUTE).getTime();
    }
}
