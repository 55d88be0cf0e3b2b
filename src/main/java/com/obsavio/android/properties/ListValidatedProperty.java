package com.obsavio.android.properties;

import com.obsavio.android.properties.PropertySet.PropertyType;
import com.obsavio.android.util.Logger2;

import java.util.Arrays;

/**
 * Property that enforces that the value be one of a given set of values.
 */
public class ListValidatedProperty<T> extends Property<T> {

    /** List of possible values. */
    private final T[] values;

    /**
     * Constructs a new instance with the given name, access, default value, and list of valid
     * values.
     *
     * @param name Name of the property.
     * @param access Access to the property.
     * @param defaultValue Default value of the property.
     * @param values Valid values for the property.
     */
    public ListValidatedProperty(String name, Access access, T defaultValue, T[] values) {
        super(name, access, defaultValue);
        this.values = values;
        // The default is stored directly, without going through setValue's list check.
        this.value = defaultValue;
    }

    /**
     * Parses the string representation of the property.
     *
     * @param attributeValue The string representation of the property.
     * @return The value of the property, represented as a T object.
     */
    @Override
    protected T parseValue(String attributeValue) {
        if (attributeValue == null || attributeValue.trim().isEmpty()) {
            // Null, empty or whitespace-only text gives the default.
            return defaultValue;
        }

        for (T value : values) {
            // Text matches a value's toString() ignoring case, so "LEFT" selects a value whose
            // text is "left". Null entries in the list are skipped.
            if (value != null && value.toString().equalsIgnoreCase(attributeValue)) {
                return value;
            }
        }

        Logger2.warn("ListValidatedProperty", "Invalid value \"%s\" for property %s: must be one of %s.", attributeValue, getName(), Arrays.toString(values));
        return defaultValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.ListValidated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(T value) {
        for (T item : values) {
            // setValue compares with equals, not text. An invalid value is logged and the current
            // value is kept.
            if (item != null && item.equals(value)) {
                // Item is valid, so set it.
                this.value = value;
                return;
            }
        }

        Logger2.warn("ListValidatedProperty", "Invalid value \"%s\" for property %s: must be one of %s.", value, getName(), Arrays.toString(values));
    }
}
