/*
 * Converts dp to whole pixels using a density read once at class load, rounding half up; for
 * example, 3 dp at density 1.5 gives 4.5 + 0.5, truncated to 5.
 */
package com.brinetia.mobileclient.ui;

import com.brinetia.mobileclient.appmain.AppMain;

public class DpUtils {
    final static float DENSITY = AppMain.context.getResources().getDisplayMetrics().density;

    public static int dpToPx(int dp) {
        return (int) ((float) dp * DENSITY + 0.5F);
    }
}
