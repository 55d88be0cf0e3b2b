/*
 * Picks a barcode scanner backend for the device and forwards each BarcodeScanner call to it.
 * selectScanner checks the file options in a fixed order: Honeywell, which also needs its reader
 * class to be loadable, then DataWedge, then the scan app. When none applies it falls back to a
 * placeholder that only shows a toast on scan. The Honeywell reader is loaded by name through
 * reflection, and any failure to load or build it also yields the placeholder. The constructor
 * that takes a screen and receiver builds the backend, while the no-argument constructor only
 * picks the type and leaves scanner null.
 */
package app.scanner;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.Constructor;

import app.marker.Messages;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

public class ScannerSelector implements BarcodeScanner
{

	BarcodeScanner scanner;

	private BroadcastReceiver receiver = null;

	enum ScannerType
	{
		HONEYWELL, DATAWEDGE, ZXING, SCANNER_NOT_AVAILABLE
	};

	private ScannerType scannerType;

	private ClientAppScreenImpl screen;

	public ScannerSelector(ClientAppScreenImpl screen, BroadcastReceiver receiver)
	{
		this.screen = screen;
		scannerType = selectScanner();
		this.receiver = receiver;
		// This call must come after screen and receiver are assigned, because the backends are
		// built from them.
		initScanner();
	}

	private void initScanner()
	{

		switch (scannerType)
		{
			case HONEYWELL:
				scanner = createHoneywellScanner();
				break;
			case DATAWEDGE:
				scanner = new DataWedgeScanner(screen, receiver);
				break;
			case ZXING:
				scanner = new CameraScanner(screen);
				break;
			case SCANNER_NOT_AVAILABLE:
				scanner = new UnavailableScanner();

		}
	}

	private ScannerType selectScanner()
	{

		// The order of these checks sets the priority: a device that reports several installs gets
		// Honeywell first.
		if (Services.fileOptions.isHoneywellScannerInstalled() && isHoneywellAvailable())
		{
			scannerType = ScannerType.HONEYWELL;
		}
		else if (Services.fileOptions.isDataWedgeInstalled())
		{
			scannerType = ScannerType.DATAWEDGE;
		}
		else if (Services.fileOptions.isScanAppInstalled())
		{
			scannerType = ScannerType.ZXING;
		}
		else
		{
			scannerType = ScannerType.SCANNER_NOT_AVAILABLE;
		}
		return scannerType;
	}

	public static boolean isHoneywellAvailable()
	{
		try
		{
			Class.forName("main.honeywell.HoneywellBarcodeReader");
			return true;
		}
		catch (ClassNotFoundException e)
		{
			Services.fileOptions.logError(3, "HoneywellBarcodeReader Not Available ", e);
			return false;
		}
	}

	@Override
	public void finish()
	{
		if (scanner != null)
			scanner.finish();
		// The field is cleared after finishing, so a repeated finish call does nothing.
		scanner = null;
	}

	@Override
	public String getScannedBarcode(Intent data)
	{
		// Every forwarding method requires a backend; scanner is null after finish and on an
		// instance built by the no-argument constructor.
		return scanner.getScannedBarcode(data);
	}

	@Override
	public void pauseScanner()
	{
		scanner.pauseScanner();
	}

	@Override
	public void resumeScanner(boolean status)
	{
		scanner.resumeScanner(status);
	}

	@Override
	public void saveSymbologyPreferemces()
	{
		scanner.saveSymbologyPreferemces();
	}

	@Override
	public void scan()
	{
		scanner.scan();
	}

	@Override
	public void showSymbologyPreferences()
	{
		// For Honeywell, the current reader is stopped and a fresh one is built, instead of asking
		// the reader to show its preferences.
		if (scannerType == ScannerType.HONEYWELL)
		{
			if (scanner != null)
				scanner.stopScanner();
			scanner = createHoneywellScanner();
		}
		else
		{
			if (scanner != null)
				scanner.showSymbologyPreferences();
		}
	}

	@Override
	public void stopScanner()
	{
		scanner.stopScanner();
	}

	/**
	 * Placeholder backend: scan shows a toast with the ZXingNotInstall message, getScannedBarcode
	 * returns null and every other call does nothing.
	 */
	private class UnavailableScanner implements BarcodeScanner
	{

		@Override
		public void scan()
		{
			Toast.makeText(screen, Messages.getMessage("ZXingNotInstall"), Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void finish()
		{
		}

		@Override
		public String getScannedBarcode(Intent data)
		{
			return null;
		}

		@Override
		public void pauseScanner()
		{
		}

		@Override
		public void resumeScanner(boolean status)
		{
		}

		@Override
		public void saveSymbologyPreferemces()
		{
		}

		@Override
		public void showSymbologyPreferences()
		{
		}

		@Override
		public void stopScanner()
		{
		}

	}

	private BarcodeScanner createHoneywellScanner()
	{
		BarcodeScanner hwCodeScanner = null;
		try
		{

			Class<?> hwCodeScannerClass = Class.forName("main.honeywell.HoneywellBarcodeReader");

			// The class must offer a public constructor taking MCActivity, and it receives the
			// current activity.
			Constructor<?> constructor = hwCodeScannerClass
					.getConstructor(new Class[]
					{ MCActivity.class });

			// If the built object does not implement BarcodeScanner, the ClassCastException is
			// handled by the catch below like any other failure.
			hwCodeScanner = (BarcodeScanner) constructor.newInstance(new Object[]
					{ AppMain.currentActivity });

		}
		catch (Exception ex)
		{
			Services.fileOptions.logError(1, "Exception initializing Honeywell Scanner ", ex);
			hwCodeScanner = new UnavailableScanner();
		}
		// The placeholder scanner when loading or construction fails; the failure is only logged.
		return hwCodeScanner;
	}

	public ScannerSelector()
	{
		scannerType = selectScanner();
	}

}
