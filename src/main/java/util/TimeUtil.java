/*
 * Converts between "yyyy-MM-dd HH:mm:ss" strings, timestamps in epoch seconds and display strings,
 * and compares timestamps. Every method builds its own SimpleDateFormat on each call, so no
 * formatter is shared between calls or threads. Depending on the method, an input string is read
 * either as UTC or in the device's default zone. All output is formatted in the default zone, and
 * in the default locale unless a locale is passed. Timestamps are always seconds, multiplied or
 * divided by 1000 where they meet Date.
 */
package util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    /**
     * Log tag used only by the debug output in isSameDate.
     */
    private static String TAG = "time-util";

    /**
     * Reads the string as UTC wall-clock time and returns seconds since the epoch, so the text for
     * one minute past the epoch gives 60 on any device zone. A string that fails to parse returns
     * 0, which callers cannot tell apart from the epoch itself.
     */
    public static long convertDateToLocalZoneTimestamp(String date) {

        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parse the string
        Date dateParsed = null;
        long result;
        try {
            dateParsed = sourceFormat.parse(date);
            // Integer division drops the milliseconds; the pattern has no fraction field, so
            // nothing is lost.
            result = dateParsed.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

    /**
     * Same steps as convertDateToLocalZoneTimestamp, but the string is read in the device's
     * default zone. On a UTC+8 device the same text therefore gives a value 28800 seconds smaller
     * than the UTC reading. Returns 0 when parsing fails.
     */
    public static long convertDateToTimestamp(String date) {

        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Parse the string
        Date dateParsed = null;
        long result;
        try {
            dateParsed = sourceFormat.parse(date);
            result = dateParsed.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

    /**
     * Formats in the default zone and default locale, which makes it the inverse of
     * convertDateToTimestamp for whole seconds.
     */
    public static String convertTimestampToLocalDatetime(long timestamp) {
        Date date = new Date(timestamp * 1000); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Gives the day and abbreviated month only, so the month word follows the default locale.
     */
    public static String convertTimestampToLocalDateOnly(long timestamp) {
        Date date = new Date(timestamp * 1000); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
        return sdf.format(date);
    }

    public static String convertTimestampToFullLocalDateOnly(long timestamp) {
        Date date = new Date(timestamp * 1000); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        return sdf.format(date);
    }

    /**
     * Twelve-hour clock with an AM/PM marker, for example "9:05 PM", in the default zone.
     */
    public static String convertTimestampToLocalTimeOnly(long timestamp) {

        Date date = new Date(timestamp * 1000); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a"); // the format of your date

        return sdf.format(date);
    }

    /**
     * Moves a UTC string into the default zone and keeps the same pattern. On a UTC+8 device
     * "...10:00:00" becomes "...18:00:00", and the date rolls forward when the shift passes
     * midnight. Returns null, not an empty string, when parsing fails.
     */
    public static String convertDateToLocalDate(String date) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Set Time zone to UTC time
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parse the string
        SimpleDateFormat destFormat;
        Date dateParsed = null;
        String result = null;
        try {
            dateParsed = sourceFormat.parse(date);

            // Set Time zone to local time zone
            TimeZone tz = TimeZone.getDefault();
            // Construct new formatter and set time zone
            destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            destFormat.setTimeZone(tz);
            result = destFormat.format(dateParsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Parses and formats in the same default zone, so the two-digit day comes straight from the
     * text as written, with no zone shift. Returns null when parsing fails. getMonthFromDate and
     * getYearFromDate take the same steps with "MM" and "yyyy".
     */
    public static String getDayFromDate(String date) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat destFormat = null;
        Date dateParsed = null;
        String result = null;
        try {
            dateParsed = sourceFormat.parse(date);

            // Construct new formatter
            destFormat = new SimpleDateFormat("dd");
            result = destFormat.format(dateParsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getMonthFromDate(String date) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat destFormat = null;
        Date dateParsed = null;
        String result = null;

        try {
            dateParsed = sourceFormat.parse(date);

            // Construct new formatter
            destFormat = new SimpleDateFormat("MM");
            result = destFormat.format(dateParsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getYearFromDate(String date) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat destFormat = null;
        Date dateParsed = null;
        String result = null;
        try {
            dateParsed = sourceFormat.parse(date);

            // Construct new formatter
            destFormat = new SimpleDateFormat("yyyy");
            result = destFormat.format(dateParsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Compares the year, two-digit month and day strings, all in the default zone, so timestamps on
     * the same calendar day one year apart return false.
     */
    public static boolean isSameDate(long previousTimestamp, long currentTimestamp) {
        SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd");

        Date previousDate = new Date(previousTimestamp * 1000);
        Date currentDate = new Date(currentTimestamp * 1000);


        Log.d(TAG, "previous month:" + sdfMonth.format(previousDate));
        Log.d(TAG, "previous day:" + sdfDay.format(previousDate));
        Log.d(TAG, "current month:" + sdfMonth.format(currentDate));
        Log.d(TAG, "current day:" + sdfDay.format(currentDate));


        return (sdfYear.format(previousDate).equals(sdfYear.format(currentDate)) &&
                sdfMonth.format(previousDate).equals(sdfMonth.format(currentDate)) &&
                sdfDay.format(previousDate).equals(sdfDay.format(currentDate)));
    }

    /**
     * Takes the seconds elapsed from previous to current and compares them inclusively with the
     * threshold. Previous 100, current 160 and threshold 60 give true here but false from
     * isMoreThan. If current is earlier than previous, the difference is negative and any
     * non-negative threshold gives false.
     */
    public static boolean isMoreThanOrEqual(long previousTimestamp, long currentTimestamp, int offlineThreshold) {
        long differentSeconds = currentTimestamp - previousTimestamp;

        return (differentSeconds >= offlineThreshold);
    }

    /**
     * Strict form of isMoreThanOrEqual: a difference exactly equal to the threshold returns false.
     */
    public static boolean isMoreThan(long previousTimestamp, long currentTimestamp, int offlineThreshold) {
        long differentSeconds = currentTimestamp - previousTimestamp;

        return (differentSeconds > offlineThreshold);
    }

}
