package com.obsavio.android.properties;

import com.obsavio.android.properties.PropertySet.PropertyType;
import com.obsavio.android.util.Logger2;

/**
 * Property with a float value.
 */
public class FloatProperty extends RangedProperty<Float> {

    /**
     * Constructor.
     * 
     * @param name Name of property.
     * @param access Access to property.
     * @param min Min value of property.
     * @param max Max value of property.
     */
    public FloatProperty(String name, Access access, float min, float max) {
        // The default is always 0f, whatever min and max are.
        super(name, access, 0f, min, max);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Float parseValue(String attributeValue) {
        try {
            Float result = Float.valueOf(attributeValue);
            // An out-of-range value throws IllegalArgumentException. That is not a
            // NumberFormatException, so it escapes the catch below and reaches the caller.
            checkRange(result);

            return result;
        } catch (NumberFormatException e) {
            Logger2.warn("FloatProperty", "Invalid decimal value for property %s: %s", getName(), attributeValue);
            return (Float) getDefaultValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.Float;
    }
}
