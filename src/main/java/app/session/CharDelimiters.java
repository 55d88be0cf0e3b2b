package app.session;

public interface CharDelimiters {
   char getFieldSeparator();

   char getRecordSeparator();
}
