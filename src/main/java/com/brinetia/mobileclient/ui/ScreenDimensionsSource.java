/*
 * Marker interface with no methods; ScreenDimensions implements it.
 */
package com.brinetia.mobileclient.ui;

public interface ScreenDimensionsSource {
}
