/*
 * BaseAdapter that shows the items of a live Menu. Count, items and enabled state are read from
 * the menu on every call, so after the menu changes the owner only has to notify the adapter.
 * getView reuses a recycled row, then sets the title, icon and enabled state, and dims disabled
 * rows.
 */
package com.brinetia.mobileclient.ui.drawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.mobileclient.honeywell.R;

public class MenuAdapter extends BaseAdapter {
    private final Menu menu;
    private final int layoutId;
    private final LayoutInflater inflater;

    public MenuAdapter(Activity activity, int layoutId, Menu menu) {
        this.menu = menu;
        this.layoutId = layoutId;
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public Object getItem(int i) {
        return menu.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(layoutId, null);
        }
        TextView tv = (TextView) view.findViewById(R.id.text);
        MenuItem item = menu.getItem(i);
        tv.setText(item.getTitle());
        tv.setEnabled(item.isEnabled());
        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        iv.setImageDrawable(item.getIcon());
        // Alpha is set in both branches because a recycled row keeps the alpha of whatever item it
        // showed before.
        if (!item.isEnabled()) {
            view.setAlpha(0.5f);
        } else {
            view.setAlpha(1.0f);
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled menu items report false, so the list does not treat their rows as clickable.
        return menu.getItem(position).isEnabled();
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position rather than treating
        // every row as enabled.
        return false;
    }
}
