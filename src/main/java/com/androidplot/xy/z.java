/*
 * Computes grid stepping for one plot axis. The first a picks the domain or range mode and value
 * and the grid rectangle's width or height, then the second a derives a step count, step size and
 * step value for the chosen mode and wraps them in a y.
 */
package com.androidplot.xy;

import android.graphics.RectF;

public class z {
    /**
     * Any axis type other than DOMAIN or RANGE yields null.
     */
    public static y a(XYPlot plot, q axisType, RectF gridRect, Number minVal, Number maxVal) {
        switch (axisType) {
            case DOMAIN:
                return a(plot.getDomainStepMode(), gridRect.width(), plot.getDomainStepValue(), minVal, maxVal);
            case RANGE:
                return a(plot.getRangeStepMode(), gridRect.height(), plot.getRangeStepValue(), minVal, maxVal);
            default:
                return null;
        }
    }

    public static y a(a0 stepMode, float nonNormalizedSteppingdomain, double stepValue, Number min, Number max) {
        float stepCount = 0;
        float stepSize = 0;
        double fixedValue = 0;
        switch (stepMode) {
            case INCREMENT_BY_VAL:
                fixedValue = stepValue;
                // The fixed data step is divided by the factor that com.androidplot.g.i.a returns
                // for min, max and the span.
                stepSize = new Double(stepValue / com.androidplot.g.i.a(min.doubleValue(), max.doubleValue(), nonNormalizedSteppingdomain)).floatValue();
                // The count is how many steps of that size fit in the span, so it can be
                // fractional.
                stepCount = nonNormalizedSteppingdomain / stepSize;
                break;
            case INCREMENT_BY_PIXELS:
                stepSize = new Double(stepValue).floatValue();
                stepCount = nonNormalizedSteppingdomain / stepSize;
                fixedValue = stepSize * com.androidplot.g.i.a(min.doubleValue(), max.doubleValue(), nonNormalizedSteppingdomain);
                break;
            case SUBDIVIDE:
                stepCount = new Double(stepValue).floatValue();
                // stepValue is taken as a line count, and N lines leave N-1 gaps; for example, 5
                // lines over a span of 400 give a step size of 100.
                stepSize = nonNormalizedSteppingdomain / (stepCount - 1);
                fixedValue = stepSize * com.androidplot.g.i.a(min.doubleValue(), max.doubleValue(), nonNormalizedSteppingdomain);
                break;
        }
        return new y(stepCount, stepSize, fixedValue);
    }
}
