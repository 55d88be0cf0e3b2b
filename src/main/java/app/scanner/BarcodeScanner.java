/*
 * Lists what each barcode scanner backend provides: scan, pause, resume, stop, symbology
 * preferences, reading a result from an Intent, and finishing.
 */
package app.scanner;

import android.content.Intent;

public interface BarcodeScanner {
    
    void pauseScanner();
    
    void resumeScanner(boolean status);
    
    void stopScanner();
    
    void scan();
    
    void showSymbologyPreferences();
    
    String getScannedBarcode(Intent data);
    
    void saveSymbologyPreferemces();
    
    void finish();

}
