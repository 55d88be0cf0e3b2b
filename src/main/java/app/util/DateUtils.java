/*
 * Calendar-based helpers that split a Date into year, month and day, rebuild Dates from those
 * parts, do day arithmetic and parse date strings against a letter-coded format. Reads use
 * Calendar.getInstance in the default zone, so parts are local calendar fields. toYearMonthDay and
 * dateOf/toDate form the round trip that addYears, addDays and daysBetween build on, which drops
 * the time of day. parseDate first maps the format through toJavaPattern, then finds the month,
 * day and year runs by position. formatDate and nowTimestamp depend on Services.dateFormatter.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Builds year plus two-digit month plus two-digit day for each date and compares the strings,
     * so only the calendar date counts, not the time; March 5, 2023 becomes "20230305".
     */
    public static int compareDates(Date date1, Date date2) {
        StringBuffer sb1 = new StringBuffer();
        sb1.append(yearString(date1));
        sb1.append(StringUtils.padLeftChar(String.valueOf(monthOf(date1)), 2, '0'));
        sb1.append(StringUtils.padLeftChar(String.valueOf(dayOfMonth(date1)), 2, '0'));
        StringBuffer sb2 = new StringBuffer();
        sb2.append(yearString(date2));
        sb2.append(StringUtils.padLeftChar(String.valueOf(monthOf(date2)), 2, '0'));
        sb2.append(StringUtils.padLeftChar(String.valueOf(dayOfMonth(date2)), 2, '0'));
        return sb1.toString().compareTo(sb2.toString());
    }

    public static YearMonthDay toYearMonthDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        YearMonthDay ymd = new YearMonthDay();
        // Calendar field 2 is the zero-based MONTH, hence the +1 giving 1 to 12; fields 1 and 5
        // are YEAR and DAY_OF_MONTH.
        ymd.year = cal.get(1);
        ymd.month = cal.get(2) + 1;
        ymd.day = cal.get(5);
        return ymd;
    }

    public static int dayOfMonth(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        return cal.get(5);
    }

    public static int dayOfWeek(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // Field 7 is DAY_OF_WEEK, numbered 1 for Sunday through 7 for Saturday.
        return cal.get(7);
    }

    public static Date startOfToday() {
        // A new GregorianCalendar holds the current instant in the default zone; zeroing the time
        // fields leaves local midnight of today.
        Calendar today = new GregorianCalendar();
        today.set(GregorianCalendar.HOUR_OF_DAY, 0);
        today.set(GregorianCalendar.MINUTE, 0);
        today.set(GregorianCalendar.SECOND, 0);
        today.set(GregorianCalendar.MILLISECOND, 0);
        return today.getTime();
    }

    public static Date startOfTodayLocal() {
        Calendar today = new GregorianCalendar();
        // The day comes from now(), the instant shifted back by the zone offset, so near midnight
        // this can pick a different day than startOfToday.
        today.setTime(now());
        today.set(GregorianCalendar.HOUR_OF_DAY, 0);
        today.set(GregorianCalendar.MINUTE, 0);
        today.set(GregorianCalendar.SECOND, 0);
        today.set(GregorianCalendar.MILLISECOND, 0);
        return today.getTime();
    }

    public static int monthOf(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        return cal.get(2) + 1;
    }

    public static String yearString(Date dt) {
        return String.valueOf(yearOf(dt));
    }

    public static int yearOf(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        cal.get(1);
        return cal.get(1);
    }

    /**
     * Only months 1 to 12 are known; any other month number yields 0. February uses isLeapYear, so
     * 2024 gives 29 and 2023 gives 28.
     */
    public static int daysInMonth(int mon, int year) {
        switch (mon) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 2:
                return isLeapYear(year) ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 0;
        }
    }

    public static Date maxDate() {
        Calendar cal = Calendar.getInstance();
        // Fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, giving December 31, 9998;
        // the time of day stays that of the current instant.
        cal.set(1, 9998);
        cal.set(2, 11);
        cal.set(5, 31);
        return cal.getTime();
    }

    public static Date minDate() {
        Calendar cal = Calendar.getInstance();
        // January 1, 1753, keeping the current time of day as maxDate does.
        cal.set(1, 1753);
        cal.set(2, 0);
        cal.set(5, 1);
        return cal.getTime();
    }

    public static Date now() {
        return toUtcDate(new Date());
    }

    public static Date toUtcDate(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        cal.setTimeZone(TimeZone.getDefault());
        // Milliseconds since local midnight, built from HOUR_OF_DAY, MINUTE, SECOND and
        // MILLISECOND (fields 11 to 14).
        int msOfDay = ((cal.get(11) * 60 + cal.get(12)) * 60 + cal.get(13)) * 1000 + cal.get(14);
        // TimeZone.getOffset with era 1 (AD) gives the zone's total offset, daylight saving
        // included, for that local date and time.
        int tzOff = TimeZone.getDefault().getOffset(1, cal.get(1), cal.get(2), cal.get(5), cal.get(7), msOfDay);
        Date utc = new Date(dt.getTime());
        // The instant moves back by the offset; in a zone two hours ahead, 7,200,000 ms are
        // removed. Only the copy changes, not the argument.
        utc.setTime(utc.getTime() - tzOff);
        return utc;
    }

    public static Date addYears(Date dt, int years) {
        // Rebuilding with dateOf drops the time of day; February 29, 2024 plus one year asks for
        // February 29, 2025, which the lenient default Calendar turns into March 1.
        YearMonthDay ymd = toYearMonthDay(dt);
        ymd.year += years;
        return toDate(ymd);
    }

    public static int dayOfYear(Date dt) {
        YearMonthDay ymd = toYearMonthDay(dt);
        int doy = 0;
        // Adds the lengths of all whole months before the date's month; March 5, 2023 gives 31 +
        // 28 + 5 = 64.
        for (int m = 1; m < ymd.month; m++) {
            doy += daysInMonth(m, ymd.year);
        }
        return doy + ymd.day;
    }

    public static boolean isLeapYearDate(Date dt) {
        return isLeapYear(yearOf(dt));
    }

    public static int daysBetween(Date dt1, Date dt2) {
        // Compares calendar dates only; the result is positive when dt1 is the later date and
        // negative when it is earlier.
        return YearMonthDay.daysBetween(toYearMonthDay(dt1), toYearMonthDay(dt2));
    }

    public static String nowTimestamp() {
        return Services.dateFormatter.formatWithStandardPatterns(new Date(), "MM/dd/yyyy HH:mm:ss:SSS");
    }

    public static Date dateOf(int aYear, int aMonth, int aDay) {
        Calendar calend = Calendar.getInstance();
        // clear() zeroes every field first, so the result is midnight; aMonth is 1-based and
        // shifted to Calendar's zero-based month.
        calend.clear();
        calend.set(1, aYear);
        calend.set(2, aMonth - 1);
        calend.set(5, aDay);
        return calend.getTime();
    }

    public static Date toDate(YearMonthDay ymd) {
        return dateOf(ymd.year, ymd.month, ymd.day);
    }

    public static Date addDays(Date dt, int numDays) {
        YearMonthDay ymd = toYearMonthDay(dt);
        // Days left after ymd.day in this month. A count within that only moves the day; a
        // negative count can push the day below 1, which the lenient Calendar in dateOf rolls
        // back, so March 3, 2023 minus 5 gives day -2, that is February 26.
        int daysLeftInMonth = daysInMonth(ymd.month, ymd.year) - ymd.day;
        if (numDays <= daysLeftInMonth) {
            ymd.day += numDays;
        } else {
            int days = numDays - daysLeftInMonth;
            ymd.month++;
            // Walks forward a month at a time, wrapping December into January of the next year and
            // subtracting whole month lengths until the rest fits; January 30, 2023 plus 5 uses 1
            // day in January, then 4 fits in February, giving February 4.
            while (days > 0) {
                if (ymd.month > 12) {
                    ymd.month = 1;
                    ymd.year++;
                }
                int daysInCurrentMonth = daysInMonth(ymd.month, ymd.year);
                if (daysInCurrentMonth >= days) {
                    ymd.day = days;
                    days = 0;
                } else {
                    ymd.month++;
                    days -= daysInCurrentMonth;
                }
            }
        }
        return toDate(ymd);
    }

    /**
     * Divisible by 4, except centuries unless divisible by 400: 1900 is not a leap year, 2000 is.
     */
    public static boolean isLeapYear(int year) {
        if (year % 4 == 0) {
            if (year % 100 != 0) {
                return true;
            }
            if (year % 400 == 0) {
                return true;
            }
        }
        return false;
    }

    public static String formatDate(Date dt, String format) {
        return Services.dateFormatter.formatWithStandardPatterns(dt, format);
    }

    public static Date parseDate(String dateString, String formatString) {
        // After the mapping only M, d and y mark fields; every other character is recorded once in
        // sepList as a separator.
        String javaFmt = toJavaPattern(formatString);
        int fmtLen = javaFmt.length();
        StringBuffer sepList = new StringBuffer();
        int mpos = -1;
        int dpos = -1;
        int ypos = -1;
        int mend = -1;
        int dend = -1;
        int yend = -1;
        int dcnt = 0;
        int mcnt = 0;
        int ycnt = 0;
        for (int i = 0; i < fmtLen; i++) {
            char ch = javaFmt.charAt(i);
            if (ch == 'M') {
                if (mpos == -1) {
                    mpos = i;
                }
                mcnt++;
                mend = i;
            } else if (ch == 'd') {
                if (dpos == -1) {
                    dpos = i;
                }
                dcnt++;
                dend = i;
            } else if (ch == 'y') {
                if (ypos == -1) {
                    ypos = i;
                }
                ycnt++;
                yend = i;
            } else if (sepList.toString().indexOf(ch) == -1) {
                sepList.append(ch);
            }
        }
        // Month and day need 1 or 2 letters and the year 2 to 4; any other count, including a
        // missing field, returns null.
        if (dcnt < 1 || dcnt > 2 || mcnt < 1 || mcnt > 2 || ycnt < 2 || ycnt > 4) {
            return null;
        }
        // each field has to be one contiguous run in the format
        int expectedDEnd = dpos > -1 ? dcnt + dpos - 1 : -1;
        int expectedYEnd = ypos > -1 ? ycnt + ypos - 1 : -1;
        if (mend != (mpos > -1 ? mcnt + mpos - 1 : -1)) {
            return null;
        }
        if (dend != expectedDEnd) {
            return null;
        }
        if (yend != expectedYEnd) {
            return null;
        }
        // Fields are cut from the input at the positions they have in the format; fieldOf clamps
        // both ends to the input length, so a short input gives a truncated or empty field that
        // later fails to parse.
        String month = mpos > -1 ? fieldOf(dateString, mpos, mend + 1) : null;
        String day = dpos > -1 ? fieldOf(dateString, dpos, dend + 1) : null;
        String year = ypos > -1 ? fieldOf(dateString, ypos, yend + 1) : null;
        if (month == null || day == null || year == null) {
            return null;
        }
        // fields of varying width: split on the single separator and put the parts back in format order
        if (sepList.length() == 1) {
            char sepChar = sepList.charAt(0);
            // A separator inside a cut field shows the input's widths differ from the format's, as
            // when "3/5/2023" is read with "MM/dd/yyyy" and the month cut is "3/".
            if (month.indexOf(sepChar) > -1 || day.indexOf(sepChar) > -1 || year.indexOf(sepChar) > -1) {
                String[] dateParts = StringUtils.splitByChar(dateString, sepChar);
                if (dateParts.length == 3) {
                    // Parts start as month, year, day and are swapped by the order of mpos, dpos
                    // and ypos; for MM/dd/yyyy the dpos < ypos branch yields month 3, day 5, year
                    // 2023.
                    month = dateParts[0];
                    year = dateParts[1];
                    day = dateParts[2];
                    if (mpos < dpos) {
                        if (ypos >= mpos) {
                            String tmp = year;
                            if (dpos < ypos) {
                                year = day;
                                day = tmp;
                            }
                        } else {
                            String tmp = month;
                            month = year;
                            year = tmp;
                        }
                    } else if (ypos >= dpos) {
                        if (ypos < mpos) {
                            String tmp = month;
                            month = day;
                            day = tmp;
                        } else {
                            String tmp = year;
                            year = day;
                            day = month;
                            month = tmp;
                        }
                    } else {
                        String tmp = month;
                        month = day;
                        day = year;
                        year = tmp;
                    }
                }
            }
        }
        try {
            int mon = Integer.parseInt(month);
            int dom = Integer.parseInt(day);
            int yr = Integer.parseInt(year);
            // Rejects months outside 1 to 12, negative years and days past the month's length, so
            // 02/30/2023 returns null; a non-numeric field throws and the catch also returns null.
            if (mon < 1 || mon > 12 || dom < 1 || dom > 31 || yr < 0 || dom > daysInMonth(mon, yr)) {
                return null;
            }
            return dateOf(yr, mon, dom);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fieldOf(String s, int start, int end) {
        return s.substring(Math.min(start, s.length()), Math.min(end, s.length()));
    }

    /**
     * Each test reads the original string, while replacements build on javaPattern. So "Y4" first becomes
     * "y4" and then "yyyy". Example: "mm/DD/Y4" becomes "MM/dd/yyyy". Input with none of these
     * letters is returned as is.
     */
    public static String toJavaPattern(String uaFormat) {
        String javaPattern = null;
        if (uaFormat.indexOf("Y") > -1) {
            javaPattern = StringUtils.replace(uaFormat, "Y", "y");
        }
        if (uaFormat.indexOf("m") > -1) {
            if (javaPattern != null) {
                javaPattern = StringUtils.replace(javaPattern, "m", "M");
            } else {
                javaPattern = StringUtils.replace(uaFormat, "m", "M");
            }
        }
        if (uaFormat.indexOf("D") > -1) {
            if (javaPattern != null) {
                javaPattern = StringUtils.replace(javaPattern, "D", "d");
            } else {
                javaPattern = StringUtils.replace(uaFormat, "D", "d");
            }
        }
        if (uaFormat.indexOf("Y4") > -1) {
            if (javaPattern != null) {
                javaPattern = StringUtils.replace(javaPattern, "y4", "yyyy");
            } else {
                javaPattern = StringUtils.replace(uaFormat, "y4", "yyyy");
            }
        }
        if (uaFormat.indexOf("Y2") > -1) {
            if (javaPattern != null) {
                javaPattern = StringUtils.replace(javaPattern, "y2", "yy");
            } else {
                javaPattern = StringUtils.replace(uaFormat, "y2", "yy");
            }
        }
        if (javaPattern == null) {
            javaPattern = uaFormat;
        }
        return javaPattern;
    }
}
