/*
 * Turns track-data date text into a Date: each pattern is tried in turn on the trimmed text, and
 * the first one that parses wins.
 */
package com.mivorio.dev739265.app951308;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of the track data: RFC 822 as podcast feeds give them, an ISO date, or a year.
 */
public class DateParser {
    /**
     * DateFormat.parse needs only a leading match, so "yyyy" must come last: tried earlier, it
     * would read "2021-05-06" as just the year 2021.
     */
    private static final String[] PATTERNS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd", "yyyy"};

    /** Returns null when the text is in none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
