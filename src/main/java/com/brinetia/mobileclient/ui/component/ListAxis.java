/*
 * Text component backed by a DropDownList that holds a selected index, a justification, an adapter
 * and an optional ListData model.
 */
package com.brinetia.mobileclient.ui.component;

import android.graphics.Typeface;

import app.form.controls.DropDownList;
import app.image.source.ImageResolver;
import com.brinetia.mobileclient.ui.FilterableArrayAdapter;
import com.brinetia.mobileclient.ui.chart.ListData;
import com.brinetia.mobileclient.ui.chart.ListItem;

import java.util.ArrayList;

public class ListAxis extends TextComponent {

    public int selectedIndex = 0;

    public String justification = "";

    public FilterableArrayAdapter<String> itemSource;

    public ListData tableModel = null;

    public ListAxis(DropDownList combo, int formIndex, ImageResolver<Typeface> f, float textSize) {
        super(combo, formIndex, f, textSize);
    }

    public ArrayList<String> getItems() {
        // Builds a new list on every call. It takes the first value of each item fetched with
        // argument 0 from tableModel, and stays empty while tableModel is null.
        ArrayList<String> listItems = new ArrayList<>();
        if (tableModel != null) {
            int numItems = tableModel.getItemCount(0);
            for (int j = 0; j < numItems; j++) {
                ListItem listItem = tableModel.getItem(j, 0);
                listItems.add(listItem.getValue(0));
            }
        }
        return listItems;
    }
}
