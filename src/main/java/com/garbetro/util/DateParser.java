package com.garbetro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting with the formats used by the server and the app
 */
public class DateParser {

    /** user birthday, "birth" of a user object */
    public static final String SDF_BIRTHDAY = "yyyy-MM-dd";

    /** time of the last message of a contact, "updated" of a user object */
    public static final String SDF_LAST_MESSAGE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** file name timestamp */
    public static final String DF_FILE = "yyyyMMdd_HHmmss";

    /**
     * @return the parsed date, or null when the string is empty or does not match the format
     */
    public static Date stringToDate(String date, String format) {
        if (date == null || date.isEmpty()) return null;
        try {
            return new SimpleDateFormat(format, Locale.US).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }
}
