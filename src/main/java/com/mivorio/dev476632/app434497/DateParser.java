/*
 * Tries a fixed list of SimpleDateFormat patterns in order on the trimmed text, after dropping a
 * leading day name. It returns the first date whose pattern consumes the whole string, and reads
 * patterns without a zone as UTC.
 */
package com.mivorio.dev476632.app434497;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds: RFC 822 (RSS pubDate), with or without the day name and seconds, and
 * ISO 8601 dates.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null for a null, empty or unreadable date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // The day name of RFC 822 is dropped: feeds often give one that does not fit the date.
        int comma = value.indexOf(',');
        // A comma at index 4 or less marks a day name: "Mon, 02 Jan 2006" (comma at 3) becomes "02
        // Jan 2006". A later comma is left in place.
        if (comma >= 0 && comma <= 4) {
            value = value.substring(comma + 1).trim();
        }
        if (value.length() == 0) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // Without a zone field the text carries no offset, so UTC is used instead of the
            // device zone; "2020-05-01" is read as midnight UTC.
            if (pattern.indexOf('Z') < 0 && pattern.indexOf('z') < 0 && pattern.indexOf('X') < 0) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // Requiring the index at the end rejects a prefix match, so "d MMM yyyy" cannot accept
            // "02 Jan 2006 15:04", whose parse stops at index 11.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
