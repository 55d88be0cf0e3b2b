/*
 * Registers the read-only book settings as properties: source, tiling flags, spread mode, zoom
 * limit, orientation and link classes. It then rewrites the source through PathResolver against
 * the root view and only afterwards calls the Pager's own attribute handling. The other overridden
 * Pager hooks return zero, do nothing or leave children as a new empty list.
 */
package com.obsavio.android.container;

import android.content.Context;

import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.DoubleProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.util.PathResolver;

import java.util.ArrayList;
import java.util.Map;

/**
 * Pager over book content. Here page count is always 0, and state, panel layout and attribute-map
 * updates do nothing.
 */
public class BookContainer extends Pager {

	public enum Orientation {
		HORIZONTAL, VERTICAL;
	}

	public enum SpreadMode {
		NO, YES, COVER;
	}

	/**
	 * Default and bounds for the maxzoom property: 3.0, limited to the range 1.0 to 10.0.
	 */
	private static final Double DEFAULT_MAX_ZOOM = 3.0;
	private static final Double MIN_ZOOM = 1.0;
	private static final Double MAX_ZOOM = 10.0;

	public BookContainer(Context context) {
		super(context);
	}

	/**
	 * Builds no place panels: children is replaced with a new empty list.
	 */
	@Override
	protected void buildPlacePanels() {
		children = new ArrayList<Container>();
	}

	@Override
	public void applyState() {

	}

	@Override
	public void layoutPlacePanels() {

	}

	@Override
	public void applyAttributes(Map<String, String> attrs) {

	}

	@Override
	protected int getPageCount() {
		return 0;
	}

	@Override
	protected void notifyScrollToPage(int hitPage) {

	}

	@Override
	public void applyAttributes() {
		propertyManager.addProperty(new StringProperty("source", Property.Access.ReadOnly));
		propertyManager.addProperty(new BooleanProperty("tile", Property.Access.ReadOnly));
		propertyManager.addProperty(new BooleanProperty("covertile", Property.Access.ReadOnly));
		// NO is the default, and the allowed values are every SpreadMode constant; orientation
		// below follows the same pattern with HORIZONTAL.
		propertyManager.addProperty(new ListValidatedProperty<SpreadMode>("spreads", Property.Access.ReadOnly,
				SpreadMode.NO, SpreadMode.values()));
		propertyManager.addProperty(new BooleanProperty("stacked", Property.Access.ReadOnly));
		propertyManager.addProperty(new DoubleProperty("maxzoom", Property.Access.ReadOnly, DEFAULT_MAX_ZOOM,
				MIN_ZOOM, MAX_ZOOM));
		propertyManager.addProperty(new ListValidatedProperty<Orientation>("orientation",
				Property.Access.ReadOnly, Orientation.HORIZONTAL, Orientation.values()));
		propertyManager.addProperty(new StringProperty("weblinkclass", Property.Access.ReadOnly));
		propertyManager.addProperty(new StringProperty("pagelinkclass", Property.Access.ReadOnly));

		// Resolve the source path against the root view.
		propertyManager.getString("source");
		// This runs after the source property is registered above, and super.applyAttributes runs
		// only once the resolved path has been stored.
		propertyManager.setStringValue("source", new PathResolver().resolve(propertyManager.getString("source"), getRootView()));

		super.applyAttributes();
	}

}
