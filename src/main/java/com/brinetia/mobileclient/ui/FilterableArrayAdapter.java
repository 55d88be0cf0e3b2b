/*
 * List adapter for spinners that renders each item's text into an inflated TextView row and
 * supports prefix filtering. Rows and dropdown rows share one creation path that styles newly
 * inflated views from a TextStyle and color and alignment strings. The parent's background is
 * tinted with the background color. Filtering snapshots the full list on first use, matches
 * against that snapshot and swaps the visible list in publishResults, so getCount and getItem
 * always read the current filtered list.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.flow.step.AlignmentOptions;
import app.util.Services;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterableArrayAdapter<T> extends BaseAdapter
        implements Filterable {
    /**
     * Layout used for dropdown rows; it starts equal to resourceId until setDropDownResource
     * replaces it.
     */
    private int dropDownResourceId;

    private LayoutInflater inflater;

    private int resourceId;

    /**
     * Items currently shown; the filter replaces this reference with each result list.
     */
    private List<T> items;

    /**
     * Full, unfiltered copy taken the first time filtering runs, so every later filter searches
     * all items rather than the previous result.
     */
    private ArrayList<T> originalItems;

    private final Object lock = new Object();

    /**
     * Stays 0 from the only constructor, meaning the whole inflated row is cast to TextView.
     */
    private int fieldId = 0;

    /**
     * Created lazily by getFilter and then reused, so all filtering goes through one instance and
     * one snapshot.
     */
    private FilterableArrayAdapter<T>.ItemFilter filter;
    public TextStyle textStyle;

    public String textColor = "";
    public String backgroundColor = "";
    public String alignment = "";

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        init(context, resource, 0, objects);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownResourceId);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids change as filtering reorders or removes
        // items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resourceId);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownResourceId = resource;
        resourceId = resource;
        items = objects;
        fieldId = textViewResourceId;
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        TextView text;

        // Styling is applied only when a view is freshly inflated; recycled views keep the styling
        // they got then, so later setTextOptions calls reach only newly inflated rows.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            applyTextStyle(fieldId == 0 ? (TextView) convertView : (TextView) convertView.findViewById(fieldId));
        }

        try {
            if (fieldId == 0) {
                //  If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) convertView;
            } else {
                //  Otherwise, find the TextView field within the layout
                text = (TextView) convertView.findViewById(fieldId);
            }
        } catch (ClassCastException e) {
            // The error is logged before rethrowing, so the failure appears in the app log even if
            // the exception is caught higher up.
            Services.fileOptions.logError(1, "You must supply a resource ID for a TextView", e);
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // CharSequence items are set directly so any spans they carry survive, while other types
        // fall back to toString.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        // Tints the parent view's background, not the row, and does so on every row bind.
        applyBackgroundColor(parent);

        return convertView;
    }

    public void setTextOptions(TextStyle textStyle, String textColor, String backgroundColor, String alignment) {
        this.textStyle = textStyle;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.alignment = alignment;
        notifyDataSetChanged();
    }

    private void applyBackgroundColor(View view) {
        // Light gray is the default and also the fallback that ColorParser receives if the
        // configured string cannot be parsed.
        int backColor = Color.LTGRAY;
        if (!StringUtils.isEmpty(this.backgroundColor)) {
            backColor = ColorParser.parseColor(this.backgroundColor, backColor);
        }

        // MULTIPLY scales each background channel by the color, so a white background ends up
        // exactly that color and darker backgrounds darker still.
        ColorFilter filter = new PorterDuffColorFilter(backColor, PorterDuff.Mode.MULTIPLY);

        //with the help of that filter, change the background color and set it.

        Drawable background = view.getBackground();
        if (background != null) {
            background.setColorFilter(filter);
        }

    }

    private void applyTextStyle(TextView textView) {
        int d = 0;
        // An empty color string is replaced with black and stored back into the field, so later
        // rows see the same value.
        if (StringUtils.isEmpty(textColor)) {
            textColor = "#000000";
        }
        d = ColorParser.parseColor(textColor, d);
        // A parse result of 0 leaves the TextView's own text color untouched; parsed black is
        // fully opaque and therefore nonzero.
        if (d != 0) {
            textView.setTextColor(d);
        }

        // textStyle must be set through setTextOptions before any row is inflated, or these calls
        // fail on null.
        if (this.textStyle.isUnderlined()) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        textView.setTextSize(this.textStyle.getSizeUnit(), this.textStyle.getSize());
        textView.setTypeface(this.textStyle.getTypeface());

        if (!StringUtils.isEmpty(alignment)) {
            // Matching ignores case; entries 0, 2 and 1 of AlignmentOptions.alignments map to
            // left, center and right, and any other string keeps the layout's gravity.
            if (this.alignment.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[0])) {
                textView.setGravity(Gravity.LEFT);
            } else if (this.alignment.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[2])) {
                textView.setGravity(Gravity.CENTER);
            } else if (this.alignment.toLowerCase(Locale.US).equals(AlignmentOptions.alignments[1])) {
                textView.setGravity(Gravity.RIGHT);
            }
        }
    }

    public void setDropDownResource(int resource) {
        dropDownResourceId = resource;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }

            // A null or empty prefix returns a fresh copy of the whole snapshot, restoring the
            // full list.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<T> list = new ArrayList<T>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase(Locale.US);
                ArrayList<T> values = originalItems;
                int count = values.size();

                ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    // Items are compared through toString in lowercase under Locale.US, the same
                    // as the prefix, so matching is case-insensitive.
                    String valueText = value.toString().toLowerCase(Locale.US);

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Splitting on single spaces lets a prefix match any word; for example,
                        // "ap" matches "red apple" on its second word.
                        String[] words = valueText.split(" ");

                        // Start at index 0, in case valueText starts with space(s)
                        for (String word1 : words) {
                            if (word1.startsWith(prefixString)) {
                                newValues.add(value);
                                // Stops after the first matching word so an item is added only
                                // once.
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread; a non-empty result refreshes the views, while an empty one
            // invalidates the data set.
            items = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }


}
