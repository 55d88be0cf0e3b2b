package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.image.source.ImageResolver;

import java.util.Calendar;

public final class DateAxis extends TextComponent {

    public String justification;
    public Calendar minDate;
    public Calendar maxDate;
    public Calendar selectedDate;
    public boolean useLongFormat;
    public boolean hasChangedHandler;

    /**
     * Each date is its own Calendar set to the current time; both flags start off; the
     * justification takes entry 0 of the alignment table.
     */
    public DateAxis(ItemBase item, int formIndex, ImageResolver<Typeface> f, float textSize) {
        super(item, formIndex, f, textSize);
        this.minDate = Calendar.getInstance();
        this.maxDate = Calendar.getInstance();
        this.selectedDate = Calendar.getInstance();
        this.useLongFormat = false;
        this.hasChangedHandler = false;
        this.justification = AlignmentOptions.alignments[0];
    }

}
