/*
 * Splits a song string of the form "artist - title" and pulls out a trailing four-digit year, if
 * there is one.
 */
package mivalor.mivalor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongNameParser {

    public static final String YEAR_PATTERN = " - \\d{4}$";
    public static final String DELIM = " - ";
    Pattern yearPattern = Pattern.compile(YEAR_PATTERN);

    public String artist;
    public String title;
    public String year;

    /**
     * The song must contain " - ", or indexOf gives -1 and substring throws. The split is at the
     * first delimiter, so "A - B - 2001" gives artist "A", title "B - 2001" and year "2001";
     * without such a suffix, year stays null.
     */
    public SongNameParser(String song) {
        int pos = song.indexOf(DELIM);
        artist = song.substring(0, pos);
        title = song.substring(pos + DELIM.length());
        Matcher yearMatcher = yearPattern.matcher(song);
        // the year is an optional " - yyyy" suffix at the end of the name
        if (yearMatcher.find()) {
            year = yearMatcher.toMatchResult().group().substring(DELIM.length());
        }
    }

}
