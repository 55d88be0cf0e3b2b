/*
 * Plain year, month and day triple with calendar-order comparison and a day count between two
 * triples that walks month by month using DateUtils.daysInMonth.
 */
package app.util;

public class YearMonthDay {
    public int year;
    public int month;
    public int day;

    public YearMonthDay() {
        this.year = 0;
        this.month = 0;
        this.day = 0;
    }

    public static boolean isSameDate(YearMonthDay first, YearMonthDay second) {
        return first.year == second.year && first.month == second.month && first.day == second.day;
    }

    /**
     * Positive when first is later, negative when earlier. The cursor, a clone so lower is not
     * changed, adds the rest of each earlier month (monthLength - day) and sets day to 0, so whole
     * months add their full length; in the final month it adds upper.day - cursor.day. January 30
     * to March 2, 2023: 1 + 28 + 2 = 31.
     */
    public static int daysBetween(YearMonthDay first, YearMonthDay second) {
        YearMonthDay lower;
        YearMonthDay upper;
        if (isSameDate(first, second)) {
            return 0;
        }
        int direction = 1;
        if (first.isBefore(second)) {
            direction = -1;
            lower = first;
            upper = second;
        } else if (second.isBefore(first)) {
            lower = second;
            upper = first;
        } else {
            return 0;
        }
        YearMonthDay cursor = (YearMonthDay) lower.clone();
        int totalDays = 0;
        while (cursor.isBefore(upper)) {
            if (cursor.year < upper.year || cursor.month < upper.month) {
                int monthLength = DateUtils.daysInMonth(cursor.month, cursor.year);
                if (cursor.day > 0) {
                    totalDays += monthLength - cursor.day;
                    cursor.day = 0;
                } else {
                    totalDays += monthLength;
                }
                cursor.month++;
                if (cursor.month <= 12) {
                    continue;
                }
                cursor.month = 1;
                cursor.year++;
            } else {
                int dailyDelta = upper.day - cursor.day;
                totalDays += dailyDelta;
                cursor.day += dailyDelta;
            }
        }
        return totalDays * direction;
    }

    @Override
    public Object clone() {
        return new YearMonthDay(this.year, this.month, this.day);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof YearMonthDay) {
            return isSameDate(this, (YearMonthDay) other);
        }
        return false;
    }

    /**
     * Compares year, then month, then day; equal dates return false.
     */
    public boolean isBefore(YearMonthDay other) {
        if (this.year < other.year) {
            return true;
        }
        if (this.year > other.year) {
            return false;
        }
        if (this.month < other.month) {
            return true;
        }
        if (this.month > other.month) {
            return false;
        }
        if (this.day < other.day) {
            return true;
        }
        return false;
    }

    public YearMonthDay(int annualCode, int monthCode, int dayCode) {
        this.year = annualCode;
        this.month = monthCode;
        this.day = dayCode;
    }
}
