/*
 * Turns Dates into strings and back, mostly with SimpleDateFormat under US locale rules, so month
 * and day names do not follow the device language. UTC variants pin the formatter to GMT, local
 * variants keep the device's default time zone, and both stamp methods use the same year-to-second
 * pattern with no separators. Formatting failures return an empty string rather than throwing,
 * while parsing returns null when the text does not match.
 */
package app.device;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter implements app.session.DateFormatter {

    @Override
    public String formatUtcWith(java.util.Date date, String format) {
        String ret = "";
        try {
            // A new formatter per call means no formatter state is shared between threads, and the
            // zone change below affects only this call.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            ret = sdf.format(date);
        } catch (Exception ignore) {}

        return ret;

    }

    @Override
    public String formatUtcStamp(java.util.Date time) {
        return formatUtcWith(time, "yyyyMMddHHmmss");

    }


    @Override
    public String formatWithStandardPatterns(java.util.Date time, String format) {
        String ret = "";
        String dateFormat = format;

        try {
            // Single letters map to fixed patterns: d gives MM/dd/yyyy, D gives the full date in
            // the default locale, M or m gives MMMM dd, y or Y gives MMMM, yyyy, and any other
            // single letter is used as the pattern itself.
            if (format.length() == 1) {
                if (format.equals("d")) {
                    dateFormat = "MM/dd/yyyy";
                } else if (format.equals("D")) {
                    return DateFormat.getDateInstance(DateFormat.FULL).format(time);
                } else if (!(format.equals("M") || format.equals("m"))) {
                    if (format.equals("y") || format.equals("Y")) {
                        dateFormat = "MMMM, yyyy";
                    }
                } else {
                    dateFormat = "MMMM dd";
                }
            } else if (format.length() == 2 && format.startsWith("%")) {
                // A two-character code such as %d drops the percent sign and the remaining letter
                // is used as a raw pattern, so %d prints only the day of month.
                dateFormat = format.substring(1);
            }

            dateFormat = dateFormat.replace("g", "G"); //seems to use uppercase G for Era in Java
            dateFormat = dateFormat.replace("z", "Z"); //Java uses Z for the numeric zone offset
            // After the mapping every uppercase D becomes d, so DD/MM/yyyy formats as dd/MM/yyyy,
            // giving day of month rather than day of year.
            dateFormat = dateFormat.replace('D', 'd');

            // An invalid pattern or a null argument ends up in the catch below, and the method
            // returns an empty string.
            SimpleDateFormat dt = new SimpleDateFormat(dateFormat, Locale.US);
            ret = dt.format(time);
        } catch (Exception exc) {
            // Do nothing and return "";
        }

        return ret;
    }


    /**
     * Same behaviour as formatLocalWith; formatLocalStamp routes through this one.
     */
    public String formatLocal(java.util.Date time, String format) {
        String ret = "";
        try {
            SimpleDateFormat dt = new SimpleDateFormat(format, Locale.US);

            ret = dt.format(time);
        } catch (Exception ignore) {}

        return ret;
    }


    @Override
    public String formatLocalWith(java.util.Date time, String format) {
        String ret = "";
        try {
            SimpleDateFormat dt = new SimpleDateFormat(format, Locale.US);

            ret = dt.format(time);
        } catch (Exception ignore) {}

        return ret;
    }

    @Override
    public String formatLocalStamp(java.util.Date time) {
        return formatLocal(time, "yyyyMMddHHmmss");

    }

    @Override
    public java.util.Date parseDate(String date, String format) {
        // The formatter is built outside the try, so an invalid pattern throws
        // IllegalArgumentException to the caller; only ParseException is caught, and that path
        // returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Date returnDate = null;
        try {
            returnDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnDate;
    }

}
