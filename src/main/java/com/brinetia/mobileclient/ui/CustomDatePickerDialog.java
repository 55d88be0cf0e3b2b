package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brinetia.mobileclient.honeywell.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A simple dialog for picking a date.
 */
public class CustomDatePickerDialog extends CustomAlertDialog implements DialogInterface.OnClickListener,
        DatePicker.OnDateChangedListener {

    /**
     * Month values are 0-11 throughout, as in Calendar.
     */
    private final DatePicker mDatePicker;
    private final OnDateSetListener mCallBack;
    private int mYear;
    private int mMonth;
    private int mDay;
    private final DateFormat mDateFormat;
    private final Calendar mCalendar;

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface OnDateSetListener {

        /**
         * @param view        The view associated with this listener.
         * @param year        The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility
         *                    with {@link java.util.Calendar}.
         * @param dayOfMonth  The day of the month that was set.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * @param context    The context the dialog is to run in.
     * @param callBack   How the parent is notified that the date is set.
     * @param year       The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth  The initial day of the dialog.
     */
    public CustomDatePickerDialog(Context context,
                                  OnDateSetListener callBack,
                                  int year,
                                  int monthOfYear,
                                  int dayOfMonth) {
        // Uses the app's date picker style as the theme.
        this(context, R.style.DSIDatePickerCustom, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(android.widget.DatePicker view, int year, int month, int day) {
        // Keeps the title in step with every change in the picker.
        updateDate(year, month, day);
    }

    /**
     * @param context    The context the dialog is to run in.
     * @param theme      the theme to apply to this dialog
     * @param callBack   How the parent is notified that the date is set.
     * @param year       The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth  The initial day of the dialog.
     */
    public CustomDatePickerDialog(Context context,
                                  int theme,
                                  OnDateSetListener callBack,
                                  int year,
                                  int monthOfYear,
                                  int dayOfMonth) {
        super(context, theme);
        mCallBack = callBack;
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;

        new DateFormatSymbols().getShortWeekdays();

        // FULL style in the default locale, used only for the title.
        mDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        mCalendar = Calendar.getInstance();

        // The title is set from the initial arguments before the picker view exists.
        updateDate(mYear, mMonth, mDay);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        // The negative button has no listener, so cancelling closes the dialog without calling
        // back.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        setIcon(R.drawable.ic_dialog_time);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_picker_dialog, null);
        setView(view);
        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        // Registering this as listener makes every picker change retitle the dialog.
        mDatePicker.init(mYear, mMonth, mDay, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no callback, OK only closes the dialog.
        if (mCallBack != null) {
            mDatePicker.clearFocus();
            mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(),
                    mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The keys match those written in onSaveInstanceState. A missing key reads as 0.
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        // Re-init also re-attaches this dialog as the listener.
        mDatePicker.init(year, month, day, this);
        updateDate(year, month, day);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("year", mDatePicker.getYear());
        state.putInt("month", mDatePicker.getMonth());
        state.putInt("day", mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void show() {
        super.show();
    }

    private void updateDate(int year, int month, int day) {
        // Calendar is lenient by default, so an out-of-range day rolls over. Month 1 with day 30
        // shows a date in early March.
        mCalendar.set(Calendar.YEAR, year);
        mCalendar.set(Calendar.MONTH, month);
        mCalendar.set(Calendar.DAY_OF_MONTH, day);
        this.setTitle(mDateFormat.format(mCalendar.getTime()));
    }

    public void setDateRange(Calendar startDate, Calendar endDate) {
        mDatePicker.setDateRange(startDate, endDate);
    }
}
