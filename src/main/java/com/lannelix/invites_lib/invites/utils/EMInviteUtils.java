/*
 * Turns server timestamps in the pattern "yyyy-MM-dd HH:mm:ss", read as Los Angeles local time,
 * into epoch milliseconds, and returns 0 for any value that cannot be read.
 */
package com.lannelix.invites_lib.invites.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EMInviteUtils {
    /**
     * Built by getDateInputFormatter on first use and then reused for every later parse.
     */
    private static SimpleDateFormat DATE_INPUT_FORMATTER = null;

    // Parses the date, presented in the format of the formatter argument,
    // into epoch millis; returns 0 if it cannot be parsed.
    private static long getMillisFromFormat(String serverDate,
                                            SimpleDateFormat dateFormat) {
        long dateMillis = 0;
        try {
            Date date = dateFormat.parse(serverDate);
            dateMillis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A null date string ends up here, so null input also yields 0 instead of throwing.
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return dateMillis;
    }

    public static long getMillisFromServerFormat(String serverDate) {
        return getMillisFromFormat(serverDate, getDateInputFormatter());
    }

    public static SimpleDateFormat getDateInputFormatter() {
        if (DATE_INPUT_FORMATTER == null) {
            DATE_INPUT_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The pattern has no zone field, so this fixed zone decides which instant each server
            // time maps to, whatever the device's own zone.
            DATE_INPUT_FORMATTER.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        }
        return DATE_INPUT_FORMATTER;
    }
}
