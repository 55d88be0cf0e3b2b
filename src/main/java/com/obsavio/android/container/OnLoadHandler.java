/*
 * Contract for applying a map of onLoad attributes; it may throw IOException.
 */
package com.obsavio.android.container;

import java.io.IOException;
import java.util.Map;

public interface OnLoadHandler {
    public void applyAttributes(Map<String, String> attrs) throws IOException;
}
