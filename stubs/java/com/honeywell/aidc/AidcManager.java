// Stand-in for the Honeywell AIDC SDK AidcManager (the SDK is not served by any registry).
// There is no scan engine here: the manager is "created" on the main looper, as the real one is
// after binding to the device service, and hands out stand-in readers.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    public static void create(Context context, final CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCreated(new AidcManager());
            }
        });
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader("dcs.scanner.imager");
    }

    public BarcodeReader createBarcodeReader(String name) {
        return new BarcodeReader(name);
    }

    public List<BarcodeReaderInfo> listConnectedBarcodeDevices() {
        return new ArrayList<>();
    }

    public void close() {
    }
}
