/*
 * Presents a date picker control as a single-line marquee text view with a calendar icon, keeping
 * min, max and selected dates as Calendar objects in its DateAxis properties. The constructor
 * bounds the range by the model dates or fixed defaults and selects the current time clamped into
 * that range. It then wires focus, click and change handlers from the control context, evaluates
 * property formulas and shows the selection. setPropertyAsDate moves incoming dates to fixed times
 * of day and rejects out-of-range ones with an error line. displayDate renders the selection in
 * SHORT or FULL locale format according to useLongFormat.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import app.flow.step.AlignmentOptions;
import app.flow.step.NamedSelector;
import app.flow.step.ItemBase;
import app.marker.Messages;
import app.form.controls.DatePickerControl;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.DateAxis;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIDatePicker;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

/**
 * Presenter for a DatePickerControl shown as a text view with a calendar icon. It keeps the min, max and
 * selected dates in its DateAxis properties.
 */
public class DatePickerPresenter extends TextPresenter<DateAxis> {
	private DatePickerControl model = null;
	private DSIDatePicker datePicker = null;

	public DatePickerPresenter(DatePickerControl model, DSIDatePicker view,
	                           ControlContext context, Stack<NamedSelector> viewStack, int formIndex) {
		super(context, view, model, formIndex);
		this.model = model;
		this.datePicker = view;
		this.datePicker.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ic_menu_my_calendar_new, 0);
		this.datePicker.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		this.datePicker.setSingleLine();
		// A repeat limit of -1 makes the TextView marquee scroll indefinitely.
		this.datePicker.setMarqueeRepeatLimit(-1);

		// UseLongFormat is stored in useLongFormat. displayDate uses it to choose FULL over SHORT
		// formatting.
		if (model.useLongFormat) {
			this.properties.useLongFormat = true;
		} else {
			this.properties.useLongFormat = false;
		}

		Calendar now = Calendar.getInstance();
		this.datePicker.setText(TextStyleUtils.buildStyledText("",
				TextStyleUtils.packStyleFlags(false, false, false)));

		if (model.minDate == null)
			this.properties.minDate.set(1753, Calendar.JANUARY, 1);
		else {
			this.properties.minDate.setTime(model.minDate);
			// Model bounds are moved to 00:00:01 on the min day and 23:59:59 on the max day, so
			// both boundary days fall inside the range.
			this.properties.minDate.set(properties.minDate.get(Calendar.YEAR),
					properties.minDate.get(Calendar.MONTH),
					properties.minDate.get(Calendar.DATE), 0, 0, 1);
		}
		if (model.maxDate == null)
			this.properties.maxDate.set(9998, Calendar.DECEMBER, 31);
		else {
			this.properties.maxDate.setTime(model.maxDate);
			this.properties.maxDate.set(properties.maxDate.get(Calendar.YEAR),
					properties.maxDate.get(Calendar.MONTH),
					properties.maxDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		}

		// When clamped, selectedDate refers to the same Calendar object as minDate or maxDate
		// rather than a copy.
		if (now.compareTo(this.properties.minDate) == -1)
			this.properties.selectedDate = this.properties.minDate;
		else if (now.compareTo(this.properties.maxDate) == 1)
			this.properties.selectedDate = this.properties.maxDate;
		else
			this.properties.selectedDate = now;

		// Install focus listeners for the focus events the form handles.
		boolean bGF = false;
		boolean bLF = false;
		if (properties.resolveWithStack("GotFocus", model,
				viewStack)) {
			// A view holds one focus listener, so a LostFocus handler replaces the GotFocus
			// listener set here. When both exist, the outer listener replaces both at the end of
			// the constructor.
			view.setOnFocusChangeListener(context.getInnerFocusListener());
			bGF = true;
		}
		if (properties.resolveWithStack("LostFocus", model,
				viewStack)) {
			view.setOnFocusChangeListener(context.getPrimaryFocusListener());
			bLF = true;
		}
		if (properties.resolveWithStack("Changed", model, viewStack))
			properties.hasChangedHandler = true;

		// Runs before refreshDisplay, so a Value applied from the model through setPropertyAsDate
		// replaces the clamped current-time selection before it is displayed.
		checkProperties(true);

		applyVisible(properties.isShown(context
				.getControlRegistry().usesBaseDimensions()));
		applyBordersThickness(model.layer);
		applyBorders(model.isBordered());
		// For example, a model named Date1 with form index 3 gets the key "Date1 3".
		properties.key = String.format("%s %s", model.name, formIndex);
		properties.element = model;
		this.datePicker.setTag(properties);

		// model.justification must be a valid index into AlignmentOptions.alignments.
		properties.justification = AlignmentOptions.alignments[model.justification];
		setJustification(properties.justification);

		refreshDisplay();

		view.setOnClickListener(context.getCustomClickListener());

		if (bGF && bLF)
			view.setOnFocusChangeListener(context
					.getOuterFocusListener());
	}

	@SuppressWarnings("SameParameterValue")
	private boolean checkProperties(boolean init) {
		boolean status = true;
		status &= applyStringFormulasFor("Text");
		status &= applyStringFormulasFor("ForegroundColor");
		status &= applyStringFormulasFor("BackgroundColor");
		status &= applyNumericFormulasFor("Borders");
		status &= applyNumericFormulasFor("UseLongFormat");
		status &= applyNumericFormulasFor("TabIndex");
		status &= applyNumericFormulasFor("FontSize");
		status &= setPropertyAsDate("MinDate", model.minDate);
		status &= setPropertyAsDate("MaxDate", model.maxDate);
		status &= setPropertyAsDate("Value", model.value);
		status &= applyStringFormulasFor("BordersColor");
		status &= applyNumericFormulasFor("Alpha");
		return init || status;
	}

	@Override
	protected void applyBackgroundColor(String bgColor) {
		// Empty or null colour text gives colour 0 and records "default" as the background colour
		// name.
		datePicker.updateBackground();

		int bgintColor = 0;
		if (bgColor != null && bgColor.length() > 0) {
			bgintColor = ColorParser.parseColor(bgColor, 0);
			properties.backgroundColor = bgColor;
		} else {
			properties.backgroundColor = "default";
		}

		// mutate() keeps the colour filter from affecting other drawables that share this
		// background's state.
		Drawable newDrawable = datePicker.getBackground().mutate();

		newDrawable.setColorFilter(new PorterDuffColorFilter(bgintColor,
				PorterDuff.Mode.MULTIPLY));

		// setBackgroundColor replaces the background, and the next call puts the filtered drawable
		// back, so the filtered one is what remains.
		datePicker.setBackgroundColor(bgintColor);

		// set new drawable with filter
		datePicker.setBackgroundDrawable(newDrawable);

		// Borders are re-applied because the background drawable has just been replaced.
		applyBorders(properties.borders);
	}

	@Override
	protected boolean applyBordersColor(String colorText) {
		// Unparsable colour text falls back to 0 here, not the -1 the checkbox presenter uses.
		int color = ColorParser.parseColor(colorText, 0);
		datePicker.setBorderColor(color);
		properties.bordersColor = colorText;
		return true;
	}

	@Override
	protected ItemBase getControlModel() {
		return model;
	}

	@Override
	public Date getPropertyAsDate(String propName) {
		if (!isValidPropertyName(propName)) {
			// GregorianCalendar months are zero-based, so month index 1 here is February.
			Calendar cal = new GregorianCalendar(1753, 1, 1);
			return cal.getTime();
		} else if (propName.equals("MaxDate")) {
			return properties.maxDate.getTime();
		} else if (propName.equals("MinDate")) {
			return properties.minDate.getTime();
		} else if (propName.equals("Value")) {
			return properties.selectedDate.getTime();
		} else
			return super.getPropertyAsDate(propName);
	}

	@Override
	public Double getPropertyAsNumber(String propName) {
		if (!isValidPropertyName(propName))
			return 0.0;
		else if (propName.equals("Visible")) {
			return (datePicker.getVisibility() == View.VISIBLE) ? 1.0 : 0.0;
		} else if (propName.equals("HasFocus")) {
			return datePicker.isFocused() ? 1.0 : 0.0;
		} else if (propName.equals("UseLongFormat")) {
			return (this.properties.useLongFormat ? 1.0 : 0.0);
		} else if (propName.equals("Borders")) {
			// Reads model.bordered, which setPropertyAsNumber("Borders") writes. applyBorders
			// writes properties.borders instead.
			return (this.model.bordered ? 1.0 : 0.0);
		} else {
			return super.getPropertyAsNumber(propName);
		}
	}

	@Override
	public String getPropertyAsString(String propName) {
		if (!isValidPropertyName(propName))
			return null;
		else if (propName.equals("Justification")) {
			return properties.justification;
		} else {
			return super.getPropertyAsString(propName);
		}
	}

	@Override
	public boolean setText(String value) {
		return super.setText(value);
	}

	public void refreshDisplay() {
		displayDate(properties.selectedDate);
	}

	@Override
	public final boolean refreshControl(boolean operation) {
		boolean rv = true;
		rv &= applyNumericFormulasFor("FontSize");
		rv &= applyStringFormulasFor("FontFamily");
		return rv;
	}

	@Override
	public boolean setPropertyAsDate(String propName, Date date) {
		if (!isValidDateProperty(propName, date))
			return false;
		else if (propName.equals("MaxDate")) {
			// A new max is moved to 23:59:59 of its day and rejected with an error line if it is
			// before the current min; on success a new Calendar replaces maxDate.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
			if (calendar.compareTo(this.properties.minDate) == -1) {
				AppMain.appRepository
						.addErrorLine(Messages.getString("ValidErr_MaxDateLTMinDate"));
				return false;
			}
			properties.maxDate = calendar;
			datePicker.setTag(properties);
			return true;
		} else if (propName.equals("MinDate")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
			if (calendar.compareTo(this.properties.maxDate) == 1) {
				AppMain.appRepository
						.addErrorLine("Cannot set min date to later than max date.");
				return false;
			}
			properties.minDate = calendar;
			datePicker.setTag(properties);
			return true;
		} else if (propName.equals("Value")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Value is moved to 00:00:59 of its day, e.g. a 14:30 input becomes 00:00:59. That is
			// after the min's 00:00:01 and before the max's 23:59:59, so dates on either boundary
			// day are accepted.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 59);

			if (calendar.compareTo(this.properties.minDate) == -1) {
				AppMain.appRepository.addErrorLine(Messages
						.getString("DateBeforeMinDate"));
				return false;
			} else if (calendar.compareTo(this.properties.maxDate) == 1) {
				AppMain.appRepository.addErrorLine(Messages
						.getString("DateAfterMaxDate"));
				return false;
			}

			properties.selectedDate = calendar;
			datePicker.setTag(properties);
			displayDate(properties.selectedDate);
			return true;
		} else
			return super.setPropertyAsDate(propName, date);
	}

	@Override
	public boolean setPropertyAsNumber(String propName, Double value) {
		if (!isValidNumericProperty(propName, value))
			return false;
		else if (propName.equals("Borders")) {
			// Only exactly 0.0 hides the border; any other value, including negatives, shows it.
			if (value == 0.0) {
				datePicker.hideBorder();
				model.bordered = false;
			} else {
				datePicker.showBorder();
				model.bordered = true;
			}
			return true;
		} else if (propName.equals("UseLongFormat")) {
			// Only exactly 1.0 turns long format on, so 2.0 turns it off; the text is redrawn at
			// once.
			this.properties.useLongFormat = value == 1.0;
			refreshDisplay();
			return true;
		} else if (propName.equals("TabIndex")) {
			// TabIndex is accepted and otherwise ignored.
			return true;
		} else {
			return super.setPropertyAsNumber(propName, value);
		}
	}

	@Override
	public boolean setPropertyAsString(String propName, String value) {
		if (!isValidPropertyName(propName))
			return false;
		else if (propName.equals("Text")) {
			setText(value);
			return true;
		} else if (propName.equals("BackgroundColor")) {
			applyBackgroundColor(value);
			return true;
		} else if (propName.equals("ForegroundColor")) {
			// No return here, so ForegroundColor is stored and then also passed to the base
			// presenter.
			properties.foregroundColor = value;
		} else if (propName.equals("Justification")) {
			properties.justification = value;
			setJustification(properties.justification);
			return true;
		}

		return super.setPropertyAsString(propName, value);
	}

	@Override
	protected DateAxis createProperties(ItemBase node, int formIndex,
										ImageResolver<Typeface> fontResolver, float defaultFontSize) {
		return new DateAxis(node, formIndex, fontResolver, defaultFontSize);
	}

	@Override
	protected final boolean applyBorders(boolean bordered) {
		properties.borders = bordered;
		if (bordered)
			datePicker.showBorder();
		else
			datePicker.hideBorder();
		return true;
	}

	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		Calendar mydate = Calendar.getInstance();
		// Calendar months are zero-based, and the current time of day is kept. Unlike
		// setPropertyAsDate("Value"), this does no min/max check and does not reset the view tag.
		mydate.set(year, monthOfYear, dayOfMonth);
		this.properties.selectedDate = mydate;
		displayDate(properties.selectedDate);
	}

	public void displayDate(Calendar date) {
		DateFormat dateFormat;
		// Both formats use the default locale's date style, so the text changes with device
		// locale.
		if (!this.properties.useLongFormat) {
			dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		} else {
			dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		}
		String dateForDisplay = dateFormat.format(date.getTime());

		setText(dateForDisplay);
	}

	@Override
	protected boolean applyBordersThickness(int thickness) {
		// Unlike the checkbox presenter, thickness here does not change the view's padding.
		datePicker.setBorderThickness(thickness);
		properties.strokeWidth = thickness;
		return true;
	}

}
