package com.obsavio.android.properties;

import com.obsavio.android.properties.PropertySet.PropertyType;
import com.obsavio.android.util.Logger2;

/**
 * Property with a double value.
 */
public class DoubleProperty extends RangedProperty<Double> {

    /**
     * Constructor.
     * 
     * @param name Name of property.
     * @param access Access to property.
     * @param defaultValue Default value of property.
     * @param min Min value of property.
     * @param max Max value of property.
     */
    public DoubleProperty(String name, Access access, Double defaultValue, Double min, Double max) {
        super(name, access, defaultValue, min, max);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Double getValue() {
        return (Double)super.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Double parseValue(String attributeValue) {
        try {
            // No range check is done here, so min and max do not limit parsed values. Forms such
            // as "1e3" are accepted.
            return Double.valueOf(attributeValue);
        } catch (NumberFormatException e) {
            Logger2.warn("DoubleProperty", "Invalid decimal value for property %s: %s.", getName(), attributeValue);
            // Text that isn't a number falls back to the default value.
            return (Double) getDefaultValue();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.Double;
    }
}
