/*
 * Starts an external scanning app through the implicit "com.google.zxing.client.android.SCAN"
 * intent. The result comes back to the screen under the request code from
 * ActionType.BarCodeCameraScanner, so the decoded text is not read here; the other interface
 * methods have empty bodies.
 */
package app.scanner;

import android.content.Intent;

import app.action.ActionType;

import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

public class CameraScanner implements BarcodeScanner {

    private ClientAppScreenImpl screen;

    public CameraScanner(ClientAppScreenImpl _screen) {
        this.screen = _screen;
    }

    @Override
    public void showSymbologyPreferences() {

    }

    @Override
    public void saveSymbologyPreferemces() {

    }

    @Override
    public void scan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request code lets the screen's result handler tell this scan apart from other
        // activity results.
        screen.startActivityForResult(intent, ActionType.BarCodeCameraScanner.getCode());
    }

    @Override
    public void stopScanner() {

    }

    @Override
    public void finish() {

    }

    @Override
    public String getScannedBarcode(Intent intent) {
        return null;
    }

    @Override
    public void pauseScanner() {
    }

    @Override
    public void resumeScanner(final boolean enable) {
    }

}
