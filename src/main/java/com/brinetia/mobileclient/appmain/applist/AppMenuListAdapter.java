package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.list.RepositoryFile;
import app.engine.AppInfo;
import app.image.source.BitmapResolver;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the apps into item rows (icon and name) of the given layout, styled by the body style.
 */
public class AppMenuListAdapter extends BaseAdapter {

	final Context context;
	final int itemLayout;
	final float textSize;
	final BitmapResolver imageLoader;
	final ImageResolver<Typeface> typefaceCache;
	List<AppInfo> items = new ArrayList<AppInfo>();
	AppGridItemStyle style;

	public AppMenuListAdapter(Context context, int itemLayout, float textSize,
			BitmapResolver imageLoader, ImageResolver<Typeface> typefaceCache) {
		this.context = context;
		this.itemLayout = itemLayout;
		this.textSize = textSize;
		this.imageLoader = imageLoader;
		this.typefaceCache = typefaceCache;
	}

	public void setItems(List<AppInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void setStyle(AppGridItemStyle style) {
		this.style = style;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The grid pages draw on the content's panel color; list rows take it themselves.
	 */
	boolean isPaged() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(itemLayout, parent, false);
		}
		// items, not getItem: a paged subclass passes the position in the whole list here.
		AppInfo app = items.get(position);

		TextView name = view.findViewById(R.id.appNameText);
		name.setText(app.getDisplayName());
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		// An app without its own repository icon is looked up by its title, so the loader's
		// fallback sources (the theme's image, then redx) give its picture.
		String iconName = app.config != null ? app.config.getFileName()
				: RepositoryFile.stripWrapper(app.getTitle());
		ImageView icon = view.findViewById(R.id.appIcon);
		icon.setImageBitmap(imageLoader.getCached(iconName));

		if (style != null) {
			name.setTextColor(style.getTextColor());
			Typeface face = typefaceCache.resolve(style.getFont());
			if (face != null) {
				name.setTypeface(face);
			}
			if (!isPaged()) {
				view.setBackgroundColor(style.getPanelColor());
			}
		}
		return view;
	}
}
