package app.session;

import java.util.Date;

public interface DateFormatter {
   String formatDate(Date date);

   String formatDateWith(Date date, String pattern);

   Date parseDate(String value, String pattern);

   String formatTime(Date date);

   String formatTimeWith(Date date, String pattern);

   String formatUtc(Date date, String pattern);
}
