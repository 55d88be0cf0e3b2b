package com.obsavio.android.properties;

import android.graphics.Color;

import com.obsavio.android.properties.PropertySet.PropertyType;
import com.obsavio.android.util.Logger2;

/**
 * Property that encapsulates an android color.
 */
public class ColorProperty extends Property<Integer> {
    // Used in order for the debugger to be able to know what the item's string representation
    // looks like, instead of just 0x01ff01.
    private String rawValue;

    /**
     * Constructs a new instance with the given name and access.
     *
     * @param name Name of this property.
     * @param access Access to this property.
     * @param defaultValue       The default value for this property.
     */
    public ColorProperty(String name, Access access, Integer defaultValue) {
        super(name, access, defaultValue);
    }

    /**
     * Constructs a new instance with the given name and access.
     *
     * @param name Name of this property.
     * @param access Access to this property.
     */
    public ColorProperty(String name, Access access) {
        this(name, access, 0);
    }

    /**
     * Parses a string to determine an integral color value.
     *
     * @param colorString The color, as a string.
     * @return The integral color value parsed from the attribute.
     */
    int parseColor(String colorString) {
        // Null or empty text falls back to the default color instead of failing.
        if (colorString == null || colorString.isEmpty()) {
            return getDefaultValue();
        }

        // Add #'s in, if they're missing.
        if (!colorString.startsWith("#")) {
            // Hex text is accepted with or without a leading "#", so "ff0000" is parsed as
            // "#ff0000".
            colorString = "#" + colorString;
        }

        // Turn the text into a color.
        try {
            return Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            // Unparseable text is logged and yields the default rather than an exception.
            Logger2.error("ColorProperty", "Illegal color value: `%s`.", colorString);
            return getDefaultValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Integer parseValue(String attributeValue) {
        // Keeps the text as written so that toString() shows "ff0000" instead of the parsed
        // integer.
        rawValue = attributeValue;
        return parseColor(attributeValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.Color;
    }

    @Override
    public String toString() {
        // Null until parseValue has run, even when a default color exists.
        return rawValue;
    }
}
