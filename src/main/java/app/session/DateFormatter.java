/*
 * Declares formatting of Date values in local or UTC time, using a given pattern, a fixed stamp or
 * standard patterns. It also declares parsing text back into a Date.
 */
package app.session;

import java.util.Date;

public interface DateFormatter {
   String formatLocalStamp(Date date);

   String formatUtcWith(Date date, String pattern);

   Date parseDate(String value, String pattern);

   String formatUtcStamp(Date date);

   String formatLocalWith(Date date, String pattern);

   String formatWithStandardPatterns(Date date, String pattern);
}
