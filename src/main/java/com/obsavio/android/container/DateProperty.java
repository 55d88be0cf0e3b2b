/*
 * Date-valued property that shows its value as "yyyy-MM-dd HH:mm:ss.SSS" text and reads the same
 * pattern back, logging a warning and giving null when the text does not match.
 */
package com.obsavio.android.container;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.obsavio.android.properties.Property;
import com.obsavio.android.util.Logger2;

class DateProperty extends Property<Date> {

  /**
   * One SimpleDateFormat per property serves both toString and parseValue; SimpleDateFormat
   * instances are not thread-safe.
   */
  private final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  public DateProperty(String name, Access access, Date defaultValue) {
    super(name, access, defaultValue);
  }


  @Override public String toString() {
    return formatter.format(getValue());
  }

  @Override protected Date parseValue(String value) {

    try {
      return formatter.parse(value);
    } catch (ParseException e) {
      Logger2.warn("DateProperty", "Error parsing date %s: %s.", value, e.getMessage());
      return null;
    }
  }
}
