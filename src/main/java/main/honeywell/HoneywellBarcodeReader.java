/*
 * Wraps the Honeywell AIDC scanner API behind the app's BarcodeScanner interface. The constructor
 * asks AidcManager to create itself asynchronously. In that callback it opens the built-in reader,
 * or the first connected reader if that fails, then sets auto trigger control, registers this
 * object as listener, applies default symbologies and then any symbology values saved in a
 * preferences file. Read events are passed to the activity's UI thread, where the data either
 * fills or submits the active text field. The lifecycle hooks map pause, resume and stop onto
 * release, claim and close. The reader reference is static, so every instance shares it.
 */
package main.honeywell;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import app.marker.Messages;
import app.scanner.BarcodeScanner;
import app.cache.list.SessionTracer;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HoneywellBarcodeReader  implements BarcodeReader.BarcodeListener , BarcodeScanner
{
    private static final String TAG = "HoneywellBarcodeReader";
    /**
     * Matched as text against each trimmed, comma-separated entry of the DPR_WEDGE_KEY_CHARS
     * property.
     */
    private static final String WEDGE_KEYCODE_FOR_ENTER_KEY = "10";
    private static final String DPR_WEDGE_KEY_CHARS = "DPR_WEDGE_KEY_CHARS";
    private static final String SEPARTOR_FOR_WEDGE_KEYS = ",";
    /**
     * A scan ending in this suffix submits the field only when the enter wedge key is also
     * configured.
     */
    private static final String SUFFIX_FOR_ENTER_KEYEVENT = "\r\n";

    /**
     * Static, so a reader created by one instance is seen and closed by any other. It is null
     * until the AidcManager callback has run, and again after closeBarcodeReader.
     */
    private static BarcodeReader barcodeReader;
    private AidcManager aidcmanager;
    /**
     * Held weakly so the scanner does not keep the activity alive; each use calls get() afresh.
     */
    WeakReference<MCActivity> weakActivityContextRef;
    /**
     * Refilled on every setDefaultSymbologyProperties call with the same keys, so repeated calls
     * leave one set of values.
     */
    private static Map<String, Object> defaultSymbologyPropertiesMap = new HashMap<>();
    /**
     * Snapshot of all reader properties, taken before the property editor opens and compared later
     * by saveSymbologyPreferemces to detect edits.
     */
    private Map<String, Object> currentPropertiesMap ;

    /**
     * Returns before the reader exists, because all setup runs in onCreated. Scanner methods
     * called before then find barcodeReader null and do nothing.
     */
    public HoneywellBarcodeReader(MCActivity activityContext)
    {
        weakActivityContextRef = new WeakReference<>(activityContext);

        AidcManager.create(weakActivityContextRef.get(), new AidcManager.CreatedCallback() {
			
			public void onCreated(AidcManager aidcManager) {

                Log.d(TAG, "onCreated: ");
				aidcmanager = aidcManager;
				try 
				{
					// The device's built-in reader is tried first.
					barcodeReader = aidcmanager.createBarcodeReader();
				} 
				catch (Exception ex) 
				{
					AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Operations,
                            "Failed to Initialize Internal Scanner . Checking connected Scanners now" );
					Log.d(TAG, "Failed to Initialize Internal Scanner . Checking connected Scanners now" );
					
					try 
					{
						// As a fallback, only the first connected device is used, opened by its
						// name.
						List<BarcodeReaderInfo> connectedBarcodeDevices = aidcManager.listConnectedBarcodeDevices();

						if(connectedBarcodeDevices!=null && connectedBarcodeDevices.size() > 0)
						{
							String deviceName = connectedBarcodeDevices.get(0).getName();
							
							AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
                                    "Connected Scanners found , Initializing %s", deviceName );
							Log.d(TAG, "Connected Scanners found , Initializing "+ deviceName );

							barcodeReader = aidcManager.createBarcodeReader(deviceName);
						}
						
					} 
					catch (Exception e) 
					{
						Log.e(TAG, "Failed to Initialize barcode Reader.", e);
						AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
                                "%s :: Failed to Initialize barcode Reader . Exception : %s",TAG, e);
						e.printStackTrace();
					}
				}
				
				// Neither attempt produced a reader, so no listener or properties are set up.
				if(barcodeReader==null)
				{
					return;
				}


				/*
				Configure the barcode reader to use the auto control trigger mode
				 */
				try {
					barcodeReader.setProperty("TRIG_CONTROL_MODE","autoControl");
				} catch (UnsupportedPropertyException e)
				{
					// A failure here only shows a toast; setup carries on with the listener and
					// symbologies.
					Toast.makeText(weakActivityContextRef.get(), "Failed to apply properties", Toast.LENGTH_SHORT).show();
				}
				// register bar code event listener
				barcodeReader.addBarcodeListener(HoneywellBarcodeReader.this);

				// Defaults go first, so any key missing from the saved file keeps its default once
				// the file is applied.
				setDefaultSymbologyProperties();

				// Apply symbology settings previously saved to the preferences file.

				if(symbologyPrefsFileExists(weakActivityContextRef.get()))
				{
					try {
						setBarcodeSymbologyPropertiesFromFile(weakActivityContextRef.get());
					} catch (UnsupportedPropertyException e) {
						// An unsupported key stops the file loop partway through, so the default
						// keys are pushed again. File values already applied for other keys
						// remain.
						setDefaultSymbologyProperties();
					}
				}

				/*
				 * When started from the main screen, remember the current properties and open the scanner's property editor.
				 */
				if (weakActivityContextRef.get() instanceof AppMainScreen)
				{

					// Taking the snapshot before the editor opens lets saveSymbologyPreferemces
					// tell whether the user changed anything.
					setCurrentPropertiesMap();

					try {
						barcodeReader.startPropertyEditor(weakActivityContextRef.get());
					} catch (Exception e) {
						Toast.makeText(weakActivityContextRef.get(), "Failed to launch Barcode settings", Toast.LENGTH_SHORT).show();
					}
				}


			}
		});
    }

    /**
     * Copies each saved Boolean, Integer or String preference to the reader under the same key,
     * and skips values of other types. The first key the reader rejects ends the loop with
     * UnsupportedPropertyException to the caller.
     */
    private void setBarcodeSymbologyPropertiesFromFile(Context context) throws UnsupportedPropertyException {

        if (barcodeReader != null) {
            SharedPreferences symbologyPreferences = context.getSharedPreferences(context.getString(R.string.symbology_preferences_file_name),
                    Context.MODE_PRIVATE);

            Map<String, ?> stringMap = symbologyPreferences.getAll();

            for (Map.Entry<String, ?> entry : stringMap.entrySet()) {
                if (entry.getValue() instanceof Boolean) {
                    barcodeReader.setProperty(entry.getKey(), ((Boolean) entry.getValue()));
                } else if (entry.getValue() instanceof Integer) {
                    barcodeReader.setProperty(entry.getKey(), ((Integer) entry.getValue()));
                } else if (entry.getValue() instanceof String) {
                    barcodeReader.setProperty(entry.getKey(), entry.getValue().toString());

                }
            }
        }
    }

    /**
     * The file counts as present only if it holds the DEC_CODE39_ENABLED key. A file without that
     * key is treated as absent.
     */
    private boolean symbologyPrefsFileExists(Context context)
	    {
	    	  SharedPreferences symbologyPreferences = context.getSharedPreferences(context.getString(R.string.symbology_preferences_file_name),
                      Context.MODE_PRIVATE);

              return symbologyPreferences != null && symbologyPreferences.contains("DEC_CODE39_ENABLED");

	    }
    /**
     * Sets ten symbologies on and Aztec, Codabar and I25 off, sets DEC_CODE39_MAX_LENGTH to 30,
     * sets DEC_WINDOW_MODE and NTF_BAD_READ_ENABLED to true, then pushes the whole map in one
     * setProperties call.
     */
    private void setDefaultSymbologyProperties()
    {
    	    defaultSymbologyPropertiesMap.put("DEC_CODE128_ENABLED", true);
    		defaultSymbologyPropertiesMap.put("DEC_GS1_128_ENABLED", true);
    	    defaultSymbologyPropertiesMap.put("DEC_CODE39_ENABLED", true);
    	    defaultSymbologyPropertiesMap.put("DEC_DATAMATRIX_ENABLED", true);
    	    defaultSymbologyPropertiesMap.put("DEC_UPCA_ENABLE", true);
    	    defaultSymbologyPropertiesMap.put("DEC_UPCE0_ENABLED", true);
    	    defaultSymbologyPropertiesMap.put("DEC_EAN8_ENABLED", true);
    	    defaultSymbologyPropertiesMap.put("DEC_EAN13_ENABLED", true);
    	    defaultSymbologyPropertiesMap.put("DEC_PDF417_ENABLED", true);
            defaultSymbologyPropertiesMap.put("DEC_QR_ENABLED", true);

            defaultSymbologyPropertiesMap.put("DEC_AZTEC_ENABLED", false);
            defaultSymbologyPropertiesMap.put("DEC_CODABAR_ENABLED", false);
            defaultSymbologyPropertiesMap.put("DEC_I25_ENABLED", false);

            defaultSymbologyPropertiesMap.put("DEC_CODE39_MAX_LENGTH", Integer.valueOf(30));

            defaultSymbologyPropertiesMap.put("DEC_WINDOW_MODE", true);

            defaultSymbologyPropertiesMap.put("NTF_BAD_READ_ENABLED", true);

        try
        {
    	     // Only IllegalStateException is caught here, and it is reported with a toast.
    	     barcodeReader.setProperties(defaultSymbologyPropertiesMap);
        }
            catch (IllegalStateException ex)
        {
            Toast.makeText(weakActivityContextRef.get(),"Failed to apply symbology properties" , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from resumeScanner. If the scanner is unavailable, a toast reports it and the reader
     * stays unclaimed.
     */
    public void claimBarcodeReader()
    {
        if (barcodeReader != null) {
            try
            {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e)
            {
                e.printStackTrace();
                Toast.makeText(weakActivityContextRef.get(),"Scanner unavailable" , Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setCurrentPropertiesMap()
    {
        if (barcodeReader != null)
        {
            currentPropertiesMap = barcodeReader.getAllProperties();
        }
    }

    /**
     * Writes all current reader properties to the preferences file, but returns early when they
     * equal the snapshot taken by setCurrentPropertiesMap.
     */
    @Override
    public void saveSymbologyPreferemces() {
        if (barcodeReader != null)
        {

            if(currentPropertiesMap.equals(barcodeReader.getAllProperties()))
            {
                Log.d(TAG, "saveSymbologyPreferemces: properties didn't change");
                return;
            }
            Log.d(TAG, "saveSymbologyPreferemces: properties changed.");
            // Boolean, Integer and String values are saved under their property keys. Other types
            // are dropped, matching what setBarcodeSymbologyPropertiesFromFile reads back.
            Map<String, Object> allPropertiesMap = barcodeReader.getAllProperties();

            SharedPreferences.Editor editor = weakActivityContextRef.get().getSharedPreferences(
                    weakActivityContextRef.get().getString(R.string.symbology_preferences_file_name),
                    Context.MODE_PRIVATE).edit();

            for (Map.Entry<String, Object> entry : allPropertiesMap.entrySet()) {
                if(entry.getValue() instanceof Boolean )
                {
                    editor.putBoolean(entry.getKey().toString(), (Boolean) entry.getValue());
                }else
                if(entry.getValue() instanceof Integer )
                {
                    editor.putInt(entry.getKey().toString(), (Integer) entry.getValue());
                }else
                if(entry.getValue() instanceof String)
                {
                    editor.putString(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            // apply() writes to disk asynchronously, while the in-memory preferences change at
            // once.
            editor.apply();


        }
    }



    @Override
	public void onBarcodeEvent(BarcodeReadEvent event) 
    {

    	Log.d(TAG, "onBarcodeEvent: ");

        // The handler touches views, so its work is moved onto the activity's UI thread.
        weakActivityContextRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Only ClientAppScreenImpl screens have an active text field; scans on any other
				// screen are ignored.
				if(!(weakActivityContextRef.get() instanceof  ClientAppScreenImpl))
				{
					return;
				}
				
				ClientAppScreenImpl activity = ((ClientAppScreenImpl) weakActivityContextRef.get() );

				DSIEditText scannerField = activity.getActiveTextField();

				// Scans are ignored when no field is active or the field does not accept scans.
				if (scannerField != null && scannerField.isScannable()) {
					
					String scanneddata = event.getBarcodeData();

					// Only empty data counts as too short here, and only when minLength is
					// positive.
					boolean inputTooShort = AppMain.appRepository.minLength > 0 && scanneddata.length() <= 0 ;
					
					if (inputTooShort) {
						AppMain.appRepository.logEntry(Messages.getMessage("InputTooShort_Reenter"),
								Messages.getMessage("InputError"));
					} else if(scannerField.isScanOnly() || (scanneddata.endsWith(SUFFIX_FOR_ENTER_KEYEVENT) && checkIfWedgeKeyForEnterExists()))
					{
						// A scan-only field always submits. Otherwise the scan submits only if it
						// ends with CR LF and the wedge keys include "10": data "12345\r\n" with
						// wedge keys "9, 10" submits "12345". Any other scan is placed in the
						// field unchanged, suffix included.
						saveDataAndProceedToNextAppItem(scanneddata,activity);
					}else {
						scannerField.setText(scanneddata);
					}

				}

			}
		});

	}


	/**
	 * Reads DPR_WEDGE_KEY_CHARS and checks whether any comma-separated entry equals "10" after
	 * trimming. For example, "9, 10" gives true and "100" gives false. A missing or empty property
	 * gives false.
	 */
	private boolean checkIfWedgeKeyForEnterExists() {

		String wedgeKeys = null;

		try {
			wedgeKeys = barcodeReader.getStringProperty(DPR_WEDGE_KEY_CHARS);
		} catch (UnsupportedPropertyException e) {
			e.printStackTrace();
			Log.d(TAG, "checkIfWedgeKeyForEnterExists: Property with key DPR_WEDGE_KEY_CHARS does not exist in the barcode properties map");
		}

		if (wedgeKeys != null && !wedgeKeys.isEmpty()) {
			String[] wedgeKeyArray = wedgeKeys.split(SEPARTOR_FOR_WEDGE_KEYS);

			for (String wedgeKey : wedgeKeyArray) {
				if (wedgeKey.trim().equals(WEDGE_KEYCODE_FOR_ENTER_KEY)) {
					return true;
				}
			}
		}


		return false;
	}

	/**
	 * Strips the CR LF suffix, stores the value as the pending entry, clears the field input,
	 * records carriage return (13) as the last key and posts a successful result.
	 */
	private void saveDataAndProceedToNextAppItem(final String scanneddata, ClientAppScreenImpl activity)
	{
		String barcodeValue = StringUtils.removeSuffix(scanneddata,SUFFIX_FOR_ENTER_KEYEVENT);
		AppMain.appRepository.entry = barcodeValue;
		activity.resetInput(false);
		AppMain.appRepository.lastKey  = (char) 13;
		ClientAppScreenImpl.postResult(true);
	}

	/**
	 * The listener is removed before closing so no events reach this object afterwards. Nulling
	 * the static reference turns the other scanner methods into no-ops, while the aidcmanager
	 * field keeps its closed manager.
	 */
	public void closeBarcodeReader()
    {
        if(barcodeReader!=null)
        {
            barcodeReader.removeBarcodeListener(this);
            barcodeReader.close();
            barcodeReader = null;
        }

        if (aidcmanager != null)
        {
            aidcmanager.close();
        }
    }

	
	/**
	 * Shows a toast on the UI thread for each failed read, without using the event's details.
	 */
	@Override
	public void onFailureEvent(BarcodeFailureEvent event) 
	{
		weakActivityContextRef.get().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(weakActivityContextRef.get(), "Barcode read failed" , Toast.LENGTH_SHORT).show();
			}
		});
	}


	// Scanner lifecycle hooks

	
	@Override
	public void stopScanner()
	{
		// Stop maps to a full close, so a later resume finds no reader to claim.
		closeBarcodeReader();
	}

	@Override
	public void pauseScanner()
	{
		// Pause only releases the reader, leaving it open for a later claim.
		releaseBarcodeReader();
	}

	@Override
	public void resumeScanner(boolean scannerDevicePresent)
	{
		// The scannerDevicePresent flag is not used; claiming is skipped when the reader is null.
		claimBarcodeReader();
	}


	@Override
	public void finish() {

	}

	@Override
	public String getScannedBarcode(Intent intent) {
		// Returns null; scans reach the app through onBarcodeEvent instead.
		return null;
	}

	@Override
	public void scan() {
	}

	/**
	 * Releasing gives up the claim while keeping the reader open, so claimBarcodeReader can take
	 * it back.
	 */
	public void releaseBarcodeReader()
	{
		if(barcodeReader != null)
		{
			barcodeReader.release();

		}
	}

	@Override
	public void showSymbologyPreferences() {

	}


}
