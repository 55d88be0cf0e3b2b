package com.obsavio.android.properties;

import com.obsavio.android.properties.PropertySet.PropertyType;
import com.obsavio.android.util.Logger2;

/**
 * Property field containing an integer.
 */
public class IntegerProperty extends RangedProperty<Integer> {

    /**
     * Constructs a new instance with the given name, access, and default values, with no min or max.
     *
     * @param name Name of the property.
     * @param access Access to this property.
     */
    public IntegerProperty(String name, Access access) {
        super(name, access);
    }

    /**
     * Constructs a new instance with the given name, access, and default values, with no min or max.
     *
     * @param name Name of the property.
     * @param access Access to this property.
     * @param defaultValue Default value for this property.
     */
    public IntegerProperty(String name, Access access, Integer defaultValue) {
        super(name, access, defaultValue);
    }

    public IntegerProperty(String name, Access access, Integer defaultValue, Integer min, Integer max) {
        super(name, access, defaultValue, min, max);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Integer parseValue(String attributeValue) {
        try {
            // Parsed as a double and then truncated toward zero: "2.9" gives 2 and "-2.9" gives -2.
            // Double precision keeps every integer value exact. No range check is
            // applied.
            return Double.valueOf(attributeValue).intValue();
        } catch (NumberFormatException e) {
            Logger2.warn("IntegerProperty", "Invalid decimal value for property %s: %s.", getName(), attributeValue);
            // With the two-argument constructor the default is null, so invalid text yields null.
            return (Integer) getDefaultValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getValue() {
        return (Integer) super.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.Integer;
    }
}
