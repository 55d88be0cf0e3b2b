package com.obsavio.android.properties;

/**
 * Abstract base class, used to build default logic for property types which have ranges (e.g.
 * integers, doubles, etc.).
 *
 * @param <T> The value of the property.
 */
abstract class RangedProperty<T> extends Property<Comparable<T>> {
    /** Minimum value of the property. */
    private final T minValue;

    /** Maximum value of the property. */
    private final T maxValue;

    /**
     * Constructs a new instance with the given name and access, and with no minimum and maximum
     * values.
     *
     * @param name Name of this property.
     * @param access Access of this property.
     */
    RangedProperty(String name, Access access) {
        // This constructor sets no default, no minimum and no maximum.
        this(name, access, null, null, null);
    }

    /**
     * Constructor which takes a min and a max.
     *
     * @param min The minimum value this property can be set to.
     * @param max The maximum value this property can be set to.
     */
    RangedProperty(String name, Access access, Comparable<T> defaultValue, T min, T max) {
        super(name, access, defaultValue);
        this.minValue = min;
        this.maxValue = max;
    }

    /**
     * Constructs a new instance with the given name, default value, and access, and with no minimum
     * and maximum values.
     *
     * @param name Name of this property.
     * @param access Access of this property.
     * @param defaultValue The default value of this property.
     */
    RangedProperty(String name, Access access, Comparable<T> defaultValue) {
        this(name, access, defaultValue, null, null);
    }

    /**
     * Checks that a value lies within the min and max range. If it is outside that range, an
     * exception is raised.
     *
     * @param value The value to check.
     */
    void checkRange(Comparable<T> value) {
        // Both bounds are inclusive: a value equal to the minimum or the maximum passes.
        // Out-of-range values throw IllegalArgumentException.
        if (value.compareTo(minValue) < 0) {
            String msg = String.format("Property %s value %s is out of range: less than the minimum %s.", getName(), value, minValue);
            throw new IllegalArgumentException(msg);
        }

        if (value.compareTo(maxValue) > 0) {
            String msg = String.format("Property %s value %s is out of range: greater than the maximum %s.", getName(), value, maxValue);
            throw new IllegalArgumentException(msg);
        }
    }
}
