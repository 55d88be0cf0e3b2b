/*
 * Holds a container's string attributes in an AttributeMap and reads them back as typed values
 * once property references are resolved. Every typed getter goes through getString, which asks the
 * map to evaluate the raw value. The map uses the evaluator built in createAttributes, which calls
 * the root view's property manager with escaped resolution in legacy mode and parameterised
 * resolution otherwise. Values that fail to parse fall back to zero, false or opaque black. The
 * styleApplied flag, set by setAttributes, gates matchesStyle, and resolveAsync evaluates every
 * attribute and posts a callback once all have reported back.
 */
package com.obsavio.android.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.cache.HttpRuntimeException;

/**
 * AttributeManager.java - Manage containers' resolution of values from style
 * tags and properties at runtime.
 *
 */
public class AttributeManager {
	/**
	 * Handed to every AttributeMap this manager creates, including the replacement built when
	 * setAttributes receives null.
	 */
	private final Container parentContainer;

	/**
	 * Counters for resolveAsync: totalCount is the attribute count at the start, and pendingCount
	 * grows by one as each evaluateInto callback runs.
	 */
	private int pendingCount, totalCount;

	/**
	 * Not final because setAttributes(null) replaces it with a new map from createAttributes
	 * instead of clearing the old one.
	 */
	private AttributeMap attributes;
	/**
	 * Root view whose property manager the evaluator uses, whatever context container the getters
	 * pass in.
	 */
	private final RootView container;
	/**
	 * Set only by setAttributes when the merged map holds a style entry; setAttribute("style",
	 * ...) does not set it, and nothing shown here clears it.
	 */
	private boolean styleApplied;

	public AttributeManager(RootView container, Container parentContainer) {
		this.container = container;
		this.parentContainer = parentContainer;
		// Built here so every getter can rely on a non-null map.
		attributes = createAttributes();
	}

	/**
	 * Missing and unparsable values both give 0 without logging; for example "1.5" gives 1.5f,
	 * while "abc" gives 0.
	 */
	public float getFloat(String name, Container additionalProperties) {
		String strValue = getString(name, additionalProperties);
		if (strValue == null) {
			return 0;
		}
		float result;
		try {
			result = Float.parseFloat(strValue);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Returns 0 for a missing value, and also returns 0 after a logged warning for text such as
	 * "12px" or "1.5" that Integer.parseInt rejects.
	 */
	public int getInt(String name, Container additionalProperties) {
		String strValue = getString(name, additionalProperties);
		int result = 0;
		if (strValue != null) {
			try {
				result = Integer.parseInt(strValue);
			} catch (NumberFormatException e) {
				Logger2.warn("AttributeManager", "Illegal int value %s for " +
						"attribute %s of container %s.", strValue, name,
						additionalProperties);
			}
		}
		return result;
	}

	/**
	 * True only when BigDecimal accepts the resolved text, so "1e3" and "-0.5" count, but null and
	 * "abc" do not.
	 */
	public boolean isDecimal(String name, Container additionalProperties) {
		String strVal = getString(name, additionalProperties);
		if (strVal == null) {
			return false;
		}
		try {
			new BigDecimal(strVal);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A RootView is its own root, null stays null, and any other container is asked for its root
	 * view.
	 */
	private RootView resolveRoot(Container additionalProperties) {
		return additionalProperties instanceof RootView ?
				(RootView) additionalProperties :
				additionalProperties == null ? null :
						additionalProperties.getRootView();
	}

	public boolean hasAttribute(String attribute) {
		return attributes.containsKey(attribute);
	}

	/**
	 * Case-insensitive match on YES or TRUE; null, "1" and any other text give false, because
	 * equalsIgnoreCase returns false for a null argument instead of throwing.
	 */
	public boolean getBoolean(String name, Container additionalProperties) {
		String value = getString(name, additionalProperties);
		return "YES".equalsIgnoreCase(value) ||
				"TRUE".equalsIgnoreCase(value);
	}

	/**
	 * Package-visible factory. If the property manager throws HttpRuntimeException, the evaluator
	 * swallows it and returns the value unchanged, so a failed lookup yields the raw text.
	 */
	AttributeMap createAttributes() {
		AttributeMap.ValueEvaluator valueEvaluator = new AttributeMap.ValueEvaluator() {
			@Override
			public String evaluate(String value, Container context,
							final boolean legacy, Map<String,String> options) {
				try {
					if (legacy) {
						value = container.getPropertyManager().resolveEscaped(value, context);
					} else {
						value = container.getPropertyManager().resolveWithParams(value, context,
								options);
					}
				} catch (HttpRuntimeException e) {}
				return value;
			}
		};
		return new AttributeMap(valueEvaluator, parentContainer);
	}

	/**
	 * Expects six hex digits, optionally after a leading '#'; for example "#FF8000" splits into
	 * FF, 80 and 00 and yields 0xFFFF8000. Text too short to split can throw
	 * StringIndexOutOfBoundsException or NumberFormatException, which getColor catches.
	 */
	private int parseColor(String value) {
		String rs, gs, bs;
		if (value.indexOf('#') > -1) {
			rs = value.substring(1, 3);
			gs = value.substring(3, 5);
			bs = value.substring(5);
		} else {
			rs = value.substring(0, 2);
			gs = value.substring(2, 4);
			bs = value.substring(4);
		}
		int r = Integer.parseInt(rs, 16);
		int g = Integer.parseInt(gs, 16);
		int b = Integer.parseInt(bs, 16);
		// Opaque ARGB
		int color = 0xFF000000;
		// Red fills bits 16 to 23, green bits 8 to 15 and blue bits 0 to 7, below the fixed alpha
		// byte.
		color |= (r << 16);
		color |= (g << 8);
		color |= b;
		return color;
	}

	/**
	 * Returns the attribute's value as an opaque ARGB color, or black if
	 * the attribute has no value.
	 *
	 * @param name				name of the attribute to query
	 * @param additionalProperties	container used for resolving properties
	 * @return					color value
	 */
	public int getColor(String name, Container additionalProperties) {
		String value = getString(name, additionalProperties);
		if (value == null) {
			// 0xFF000000 is opaque black, the same value returned when parsing fails.
			return 0xFF000000;
		}
		try {
			return parseColor(value);
		} catch (RuntimeException e) {
			Logger2.warn("AttributeManager", "Illegal color value %s for " +
					"attribute %s of container %s.", value, name,
					additionalProperties);
			return 0xFF000000;
		}
	}

	/**
	 * Returns false when no root can be found or no style has come in through setAttributes.
	 * Otherwise the style entry, read with get rather than evaluate, is checked against baseClass
	 * by the root's style manager.
	 */
	public boolean matchesStyle(Container additionalProperties, String baseClass) {
		RootView root = resolveRoot(additionalProperties);
		if (root == null) {
			return false;
		}
		if (styleApplied) {
			String appliedStyle = attributes.get("style");
			return root.getStyleManager().inheritsFrom(appliedStyle, baseClass);
		}
		return false;
	}

	/**
	 * Only calls markPending on the map; no value is evaluated here.
	 */
	public synchronized void resolveAll() {
		attributes.markPending();
	}

	/**
	 * Returns BigDecimal.ZERO for a missing value, and also after a logged warning for text
	 * BigDecimal rejects.
	 */
	public BigDecimal getDecimal(String name, Container additionalProperties) {
		String strVal = getString(name, additionalProperties);
		BigDecimal value = BigDecimal.ZERO;
		if (strVal != null) {
			try {
				value = new BigDecimal(strVal);
			} catch (NumberFormatException e) {
				Logger2.warn("AttributeManager", "Illegal decimal value %s "
						+ "for attribute %s of container %s.", strVal, name,
						additionalProperties);
			}
		}
		return value;
	}

	/**
	 * Defaults to non-legacy mode; every typed getter above comes through here.
	 */
	public String getString(String name, Container additionalProperties) {
		return getString(name, additionalProperties, false);
	}

	public String getString(String name, Container additionalProperties,
							final boolean legacyMode) {
		return attributes.evaluate(name, additionalProperties, legacyMode);
	}

	/**
	 * Removing an absent key does nothing.
	 */
	public void removeAttribute(String key) {
		if (attributes.containsKey(key)) {
			attributes.remove(key);
		}
	}

	/**
	 * A null value deletes the key instead of storing null, so containsKey reports false for it
	 * afterwards.
	 */
	public void setAttribute(String key, String value) {
		if (value == null) {
			attributes.remove(key);
			return;
		}
		attributes.put(key, value);
	}

	public boolean isLoading() {
		return attributes.hasObjectValue();
	}

	/**
	 * Returns the live map rather than a copy, so changes made by callers change this manager's
	 * attributes.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Evaluates every key into a new HashMap; the parameter shadows the container field, so the
	 * argument is the resolution context.
	 */
	public Map<String, String> resolveAttributes(Container container) {
		Map<String, String> resolved = new HashMap<String, String>();
		for (String key : attributes.keySet()) {
			String value = attributes.evaluate(key, container);
			resolved.put(key, value);
		}
		return resolved;
	}

	public boolean isResolved() {
		return attributes.isPending();
	}

	/**
	 * Null discards every current attribute by building a new map. Otherwise entries are merged
	 * over the existing ones, with duplicate keys taking the new value, and a non-null style entry
	 * turns on matchesStyle.
	 */
	public void setAttributes(Map<String, String> attributes) {
		if (attributes == null) {
			this.attributes = createAttributes();
			return;
		}
		this.attributes.putAll(attributes);
		if (this.attributes.get("style") != null) {
			styleApplied = true;
		}
	}

	/**
	 * Each attribute's evaluateInto callback adds one to pendingCount, and the callback that
	 * brings it to totalCount posts onDone on the UI thread; with three attributes, it is posted
	 * after the third callback.
	 */
	public void resolveAsync(final Runnable onDone) {
		pendingCount = 0;
		totalCount = attributes.size();
		// totalCount is zero here, so no callback would ever fire, and onDone runs at once
		// instead.
		if (totalCount == 0 && onDone != null) {
			WireFragment.getCurrentActivity().runOnUiThread(onDone);
			return;
		}
		for (final String attribute : attributes.keySet()) {
			attributes.evaluateInto(attribute, new Runnable() {
				@Override
				public void run() {
					pendingCount++;
					if (pendingCount >= totalCount && onDone != null) {
						WireFragment.getCurrentActivity().runOnUiThread(onDone);
					}
				}
			});
		}
	}
}
