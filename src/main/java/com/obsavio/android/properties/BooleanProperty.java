package com.obsavio.android.properties;

import com.obsavio.android.properties.PropertySet.PropertyType;

/**
 * A property with a boolean value
 */
public class BooleanProperty extends Property<Boolean> {

    /**
     * Constructs a new instance with the given name and access.
     * 
     * @param name Name of the property.
     * @param access Access of the property.
     * @param defaultValue The default value of the property
     */
    public BooleanProperty(String name, Access access, Boolean defaultValue) {
        super(name, access, defaultValue);
    }

    /**
     * Constructs a new instance with the given name and access.
     * 
     * @param name Name of the property.
     * @param access Access of the property.
     */
    public BooleanProperty(String name, Access access) {
        this(name, access, false);
    }

    /**
     * Parses the string representation of the property value.
     * 
     * @param attributeValue The string representation of the property value.
     * @return Boolean object representation of the property value.
     */
    @Override
    protected Boolean parseValue(String attributeValue) {
        // Only the exact lowercase "yes" or "true" give true. "YES", "True", "1" and null all give
        // false.
        return ("yes".equals(attributeValue) || "true".equals(attributeValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.Boolean;
    }

    @Override
    public String toString() {
        Boolean theValue = getValue();
        // Writes "yes" or "no", which parseValue reads back as the same value.
        return (theValue ? "yes" : "no");
    }
}
