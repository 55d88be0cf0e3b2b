/*
 * Displays a date picker, a time picker or both, and exposes the chosen moment as named
 * properties. One shared calendar is the single record of that moment: the "date" property setter
 * and the picker listeners write to it, and every property getter reads from it. applyAttributes()
 * registers the properties, and applyLayout() builds the pickers once. The "time" attribute
 * decides which pickers appear. setEnabled() passes the enabled state on to whichever pickers have
 * been built.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.obsavio.android.properties.IntegerProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class DateTimeView extends Container {
  /**
   * Starts at the current moment when the view is constructed. Because each getter reads it live,
   * user edits in a picker show up in every property without further syncing.
   */
  private final GregorianCalendar calendar = new GregorianCalendar();
  private DatePicker datePicker;
  private TimePicker timePicker;

  private ConstraintLayout rootLayout;

  /**
   * YES shows date and time, NO shows the date only, and ONLY shows the time only.
   */
  enum TimeMode { YES, NO, ONLY }

  public DateTimeView(Context context) {
    super(context);
  }

  /**
   * The no-argument overload below is the one that registers this view's properties.
   */
  @Override
  public void applyAttributes(Map<String, String> attributes) {
    // Override the Container's method - do nothing here
  }

  /**
   * Matching ignores case, and any missing or unrecognised value falls back to YES. For example,
   * "only" gives ONLY, "No" gives NO, and "maybe" gives YES.
   */
  private TimeMode getTimeAttribute() {
    TimeMode timeMode = TimeMode.YES;

    String time = getAttributeManager().getString("time",this);
    if (time != null) {
      time = time.toUpperCase();
      if ("ONLY".equals(time))
        timeMode = TimeMode.ONLY;
      else
      if ("NO".equals(time))
        timeMode = TimeMode.NO;
    }

    return timeMode;
  }

  @Override
  public void applyAttributes() {
    // The setter stores the value and moves the calendar, then pushes it into whichever pickers
    // exist. The getter returns the calendar rather than the stored value, so it reflects picker
    // edits.
    propertyManager.addProperty(new DateProperty("date", Property.Access.ReadWrite, new Date()) {
      @Override
      public void setValue(Date value) {
        super.setValue(value);
        calendar.setTime(value);
        if (datePicker != null)
          datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (timePicker != null) {
          timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
          timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
      }

      @Override
      public Date getValue() {
        return calendar.getTime();
      }
    });

    propertyManager.addProperty(new StringProperty("time", Property.Access.ReadOnly) {
      @Override
      public String getValue() {
        // Uses the default locale's default time style.
        return DateFormat.getTimeInstance().format(calendar.getTime());
      }
    });

    propertyManager.addProperty(new IntegerProperty("month", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        // Converts the zero-based Calendar month to 1–12; for example, MARCH (2) gives 3.
        return calendar.get(Calendar.MONTH) + 1;
      }
    });

    propertyManager.addProperty(new StringProperty("monthname", Property.Access.ReadOnly) {
      @Override
      public String getValue() {
        // Uses fixed US names, such as "Mar", whatever the device locale is.
        return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
      }
    });

    propertyManager.addProperty(new IntegerProperty("day", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        return calendar.get(Calendar.DAY_OF_MONTH);
      }
    });

    propertyManager.addProperty(new StringProperty("weekday", Property.Access.ReadOnly) {
      @Override
      public String getValue() {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
      }
    });

    propertyManager.addProperty(new IntegerProperty("year", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        return calendar.get(Calendar.YEAR);
      }
    });

    propertyManager.addProperty(new IntegerProperty("minute", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        return calendar.get(Calendar.MINUTE);
      }
    });

    propertyManager.addProperty(new IntegerProperty("hour", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        // HOUR is the 12-hour field, 0–11, so 13:45 gives 1 here while "24hour" gives 13.
        return calendar.get(Calendar.HOUR);
      }
    });

    propertyManager.addProperty(new IntegerProperty("24hour", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        return calendar.get(Calendar.HOUR_OF_DAY);
      }
    });

    propertyManager.addProperty(new StringProperty("ampm", Property.Access.ReadOnly) {
      @Override
      public String getValue() {
        // Gives "AM" or "PM" in the US locale.
        return calendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US);
      }
    });

    propertyManager.addProperty(new IntegerProperty("epoch", Property.Access.ReadOnly) {
      @Override
      public Integer getValue() {
        // Seconds since the Unix epoch, with milliseconds dropped by integer division; for
        // example, 1,700,000,000,999 ms gives 1,700,000,000.
        return (int)(calendar.getTimeInMillis() / 1000);
      }
    });

    super.applyAttributes();
  }

  @Override
  public void applyLayout() {
    super.applyLayout();

    // The whole tree is built only on the first call. Later calls only mark the layout as built,
    // so a "time" attribute changed afterwards does not add or remove pickers.
    if (rootLayout == null) {
      ConstraintSet constraints = new ConstraintSet();
      rootLayout = new ConstraintLayout(getContext());
      rootLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                                                                   ConstraintLayout.LayoutParams.MATCH_PARENT));
      rootLayout.setId(View.generateViewId());

      TimeMode timeMode = getTimeAttribute();
      boolean showDate = timeMode != TimeMode.ONLY;
      boolean showTime = timeMode != TimeMode.NO;

      if (showDate && datePicker == null) {
        datePicker = new DatePicker(getContext());
        datePicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        datePicker.setId(View.generateViewId());
        // Seeds the picker from the calendar. The listener writes back only year, month and day,
        // so the time fields stay as they were.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
          @Override
          public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
          }
        });

        // Hides the calendar grid and draws the picker at 70% size. Scaling is drawn around the
        // view's pivot and does not change its measured size.
        datePicker.setCalendarViewShown(false);
        datePicker.setScaleX(0.7f);
        datePicker.setScaleY(0.7f);
        rootLayout.addView(datePicker);
      }

      if (showTime && timePicker == null) {
        timePicker = new TimePicker(getContext());
        timePicker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        timePicker.setId(View.generateViewId());
        // Writes back only hour and minute, leaving the date fields untouched.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
          @Override
          public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
          }
        });

        // Seeds the picker with the calendar's 24-hour value.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setScaleX(0.7f);
        timePicker.setScaleY(0.7f);
        rootLayout.addView(timePicker);
      }

      // Cloning has to follow the addView calls so that the new children and their ids are part of
      // the copied set.
      constraints.clone(rootLayout);
      if (showDate && !showTime) {
        // A lone picker is pinned to the top-left corner.
        constraints.connect(datePicker.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraints.connect(datePicker.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
      }
      if (showTime && !showDate) {
        constraints.connect(timePicker.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraints.connect(timePicker.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
      }
      if (showDate && showTime) {
        float density = getResources().getDisplayMetrics().density;
        // Converts 30dp to pixels with rounding; for example, density 2.0 gives 60 px and density
        // 1.5 gives 45.5, truncated to 45.
        int offset = (int)((density * 30) + 0.5f);

        constraints.connect(datePicker.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, offset);
        constraints.connect(datePicker.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        // Ties the date picker's right edge to the time picker's left edge, and the time picker
        // itself sits 135dp from the parent's left edge.
        constraints.connect(datePicker.getId(), ConstraintSet.RIGHT, timePicker.getId(), ConstraintSet.LEFT);

        offset = (int)((density * 135) + 0.5f);
        constraints.connect(timePicker.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, offset);
        constraints.connect(timePicker.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
      }
      constraints.applyTo(rootLayout);
      addView(rootLayout);
    }

    // Runs on every call, including ones that found the tree already built.
    setLayoutBuilt(true);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Focus flags follow the enabled state so a disabled picker cannot take focus. Pickers not yet
    // built are skipped.
    if (datePicker != null) {
      datePicker.setEnabled(enabled);
      datePicker.setFocusable(enabled);
      datePicker.setFocusableInTouchMode(enabled);
    }

    if (timePicker != null) {
      timePicker.setEnabled(enabled);
      timePicker.setFocusable(enabled);
      timePicker.setFocusableInTouchMode(enabled);
    }

    super.setEnabled(enabled);
  }
}
