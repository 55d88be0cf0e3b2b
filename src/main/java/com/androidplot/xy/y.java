/*
 * Holds a computed step: a float step size and a double step value, read through a and b.
 */
package com.androidplot.xy;

public class y {
    private final float a;
    private final double b;

    public y(float stepCount, float stepSize, double stepValue) {
        this.a = stepSize;
        this.b = stepValue;
    }

    public float a() {
        return a;
    }

    public double b() {
        return b;
    }
}
