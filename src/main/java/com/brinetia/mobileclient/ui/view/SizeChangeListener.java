/*
 * Callback pair reporting a size change and an offset change, each as old and new value.
 */
package com.brinetia.mobileclient.ui.view;

public interface SizeChangeListener {
    void onSizeChanged(int originalSize, int newSize);
    void onOffsetChanged(int originalOffset, int newOffset);
}
