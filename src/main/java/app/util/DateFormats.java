/*
 * Static helpers that convert date strings between SimpleDateFormat patterns, to a URL parameter
 * form, to an ordinal display form, and from offset timestamps to the device zone. Each call
 * builds its own formatters. On failure a method returns its input unchanged, null or "",
 * depending on the method.
 */
package app.util;

import android.net.Uri;
import android.text.SpannableString;
import android.text.style.SuperscriptSpan;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * formatter for date formats
 */

public class DateFormats {

    /**
     * Parses with the English locale but formats with the default locale. Any exception returns
     * the original string unchanged.
     */
    public static String reformatDate(String oldDateString, String currentFormat, String newFormat) {
        String dateString = oldDateString;
        Date d;

        try {

            Calendar dateCal = Calendar.getInstance();
            SimpleDateFormat dateParser = new SimpleDateFormat(currentFormat, Locale.ENGLISH);
            dateCal.setTime(dateParser.parse(dateString));

            d = dateCal.getTime();


            SimpleDateFormat dateFormatter = new SimpleDateFormat(newFormat);

            dateString = dateFormatter.format(d);
        } catch (Exception e) {
        }

        return dateString;

    }

    /**
     * Parses "yyyy-MM-dd HH:mm" in the device zone and rewrites it with seconds and a numeric
     * offset. When encoding is requested, Uri.encode escapes characters such as ':', '+' and the
     * space. Returns null if parsing fails.
     */
    public static String formatForUrl(String dateString, boolean isNeededEncoded) {
        Calendar dateCal = Calendar.getInstance();
        String datePattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat dateParser = new SimpleDateFormat(datePattern, Locale.ENGLISH);

        Date d = null;
        try {
            dateCal.setTime(dateParser.parse(dateString));
            d = dateCal.getTime();
            datePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
            SimpleDateFormat dateFormatter = new SimpleDateFormat(datePattern);

            String date = dateFormatter.format(d);

            System.out.println(date);

            return isNeededEncoded ? Uri.encode(date) : date;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The input must parse as an offset timestamp. Otherwise formatUtcToLocal returns "", the
     * split yields a single element, and parseInt throws NumberFormatException.
     */
    public static SpannableString formatOrdinalDate(String dateFormat) {
        String dateNews = formatUtcToLocal("dd-MM-yyyy HH:mm", dateFormat);
        String finalDate = "";

        String[] dateGot = dateNews.split("-");
        int dateNumber = Integer.parseInt(dateGot[0]);
        String suffix = "th";

        // Days 11, 12 and 13 fall through to "th"; for example, day 22 becomes "22nd" and day 12
        // "12th".
        if (dateNumber == 1 || dateNumber == 21 || dateNumber == 31) {
            suffix = "st";
        } else if (dateNumber == 2 || dateNumber == 22) {
            suffix = "nd";
        } else if (dateNumber == 3 || dateNumber == 23) {
            suffix = "rd";
        }
        // The month name comes from default-locale symbols, at index month minus one (month 01
        // reads index 0).
        String monthName = new DateFormatSymbols().getMonths()[Integer.parseInt(dateGot[1]) - 1];
        finalDate = dateGot[0] + suffix + " " + monthName + " " + dateGot[2];

        SpannableString stringFinalDate = new SpannableString(finalDate);
        // Characters 2 to 4 are exactly the two-letter suffix, because "dd" always gives two
        // digits.
        stringFinalDate.setSpan(new SuperscriptSpan(), 2, 4, 0);

        return stringFinalDate;

    }

    /**
     * The first argument is the output pattern and the second the timestamp text. The result is
     * written in the device's default zone, or "" if parsing fails.
     */
    public static String formatUtcToLocal(String returnDateFormat, String returnCurrentFormat) {
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat writeFormat = new SimpleDateFormat(returnDateFormat);
        writeFormat.setTimeZone(TimeZone.getDefault());
        Date date = null;
        String formattedDate = "";
        try {
            date = readFormat.parse(returnCurrentFormat);
            formattedDate = writeFormat.format(date);
        } catch (Exception e) {
        }
        return formattedDate;
    }

    /**
     * Reads the third argument with the first pattern, taking it as UTC unless the pattern carries
     * an offset. Writes it with the second pattern in the device zone; returns "" on failure.
     */
    public static String convertDatePattern(String returnDatePattern, String returnCurrentPattern, String returnCurrentDate) {
        DateFormat readFormat = new SimpleDateFormat(returnDatePattern);
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat writeFormat = new SimpleDateFormat(returnCurrentPattern);
        writeFormat.setTimeZone(TimeZone.getDefault());
        Date date = null;
        String formattedDate = "";
        try {
            date = readFormat.parse(returnCurrentDate);
            formattedDate = writeFormat.format(date);
        } catch (Exception e) {
        }
        return formattedDate;
    }
}
