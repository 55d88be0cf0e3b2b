// Stand-in for the Honeywell AIDC SDK BarcodeReader (the SDK is not served by any registry).
// It keeps the reader's properties in a map and delivers scans to its listeners while claimed.
// With no scan engine, a scan is what a run presents through present(); the last reader created
// is kept in lastCreated so a run can reach it, as a person reaches the device's trigger.
package com.honeywell.aidc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public static BarcodeReader lastCreated;

    private final String name;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<BarcodeListener> listeners = new ArrayList<>();
    private boolean claimed;
    private boolean closed;

    BarcodeReader(String name) {
        this.name = name;
        properties.put("DPR_WEDGE_KEY_CHARS", "");
        lastCreated = this;
    }

    public void claim() throws ScannerUnavailableException {
        if (closed)
            throw new ScannerUnavailableException("Reader " + name + " is closed");
        claimed = true;
    }

    public void release() {
        claimed = false;
    }

    public void close() {
        claimed = false;
        closed = true;
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        listeners.remove(listener);
    }

    private void put(String key, Object value) throws UnsupportedPropertyException {
        if (key == null || key.length() == 0)
            throw new UnsupportedPropertyException("Unsupported property " + key);
        properties.put(key, value);
    }

    public void setProperty(String key, boolean value) throws UnsupportedPropertyException {
        put(key, value);
    }

    public void setProperty(String key, int value) throws UnsupportedPropertyException {
        put(key, value);
    }

    public void setProperty(String key, String value) throws UnsupportedPropertyException {
        put(key, value);
    }

    public boolean setProperties(Map<String, Object> values) {
        if (closed)
            throw new IllegalStateException("Reader is closed");
        properties.putAll(values);
        return true;
    }

    public Map<String, Object> getAllProperties() {
        return new HashMap<>(properties);
    }

    public String getStringProperty(String key) throws UnsupportedPropertyException {
        Object value = properties.get(key);
        if (!(value instanceof String))
            throw new UnsupportedPropertyException("Unsupported property " + key);
        return (String) value;
    }

    public void startPropertyEditor(Context context) {
    }

    /** A label read by the stand-in engine: delivered to the listeners only while claimed. */
    public void present(String barcodeData) {
        if (!claimed)
            return;
        for (BarcodeListener listener : new ArrayList<>(listeners))
            listener.onBarcodeEvent(new BarcodeReadEvent(this, barcodeData));
    }
}
