/*
 * Base class for handlers that start an external activity and pass its result back into the app.
 * launch() saves the current orientation, stores the params and calls the subclass's execute(),
 * which starts the activity. It logs any RuntimeException and always runs the onDone callback
 * afterwards. When the activity returns, onActivityResult() copies the params and adds the
 * subclass's getResult() output as "_launchresults". Unless the result is RESULT_CANCELED, it runs
 * the "oncomplete" action on the current root container, and it then restores the orientation. The
 * params map is assigned only in launch(), so the accessors and onActivityResult() need launch to
 * have been called first.
 */
package com.obsavio.android.intent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.JsonDataSourceProvider;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LaunchIntent {

	/**
	 * Null until launch() assigns it; the same map object is held, not a copy.
	 */
	private HashMap<String, String> params;

	/**
	 * A Configuration.ORIENTATION_* value recorded at launch time.
	 */
	private int savedOrientation;

	/**
	 * Runs once execute() returns, not when the external activity finishes.
	 */
	private Runnable onDone;

	public static void launchSubroutine(final String subroutineName) {
		ApplicationContext.getInstance().registerPlugin(subroutineName, new SubRoutineIntent());
	}

	private void restoreOrientation() {
		try {
			final int setOrientation = WireFragment.getCurrentActivity().getResources().getConfiguration().orientation;

			// Only update the orientation if it's different from what it was when
			// the activity was invoked.
			if (savedOrientation != setOrientation) {
				// If the screen was landscape at launch and is portrait now, landscape is
				// requested. Any saved value other than landscape or portrait maps to UNSPECIFIED.
				WireFragment.getCurrentActivity().setRequestedOrientation(savedOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: savedOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		} catch (final Exception ex) {
			Logger2.error("LaunchIntent", ex, ex.getMessage());
		}
	}

	/**
	 * Each key maps to a single shared handler instance, so one object serves every launch under
	 * that key.
	 */
	public static void registerIntents() {
		ApplicationContext.getInstance().registerHandler("imagepicker", new ImagePickerIntent());
		ApplicationContext.getInstance().registerHandler("twitter", new TwitterIntent());
		ApplicationContext.getInstance().registerHandler("imagecapture", new ImageCaptureIntent());
		ApplicationContext.getInstance().registerHandler("videocapture", new VideoCaptureIntent());
		ApplicationContext.getInstance().registerHandler("scanner", new ScannerIntent());
		ApplicationContext.getInstance().registerHandler("generic", new GenericIntent());
	}

	private void runOnDone() {
		if (onDone != null) {
			onDone.run();
		}
	}

	private void saveOrientation() {
		savedOrientation = WireFragment.getCurrentActivity().getResources().getConfiguration().orientation;
	}

	public void setOnDone(final Runnable onDone) {
		this.onDone = onDone;
	}

	HashMap<String, String> getParams() {
		return params;
	}

	/**
	 * True for a key that is present even if its value is null.
	 */
	boolean hasParam(final String attrName) {
		return params.containsKey(attrName);
	}

	public void launch(final HashMap<String, String> params) {
		saveOrientation();

		try {
			this.params = params;
			// params is set before execute() so that the subclass's getParam calls see the new
			// values.
			execute();
		} catch (final RuntimeException ex) {
			Logger2.error("LaunchIntent", ex, "Encountered an error while launching the %s launch intent: %s.", getName(), ex.getMessage());
		} finally {
			// onDone runs whether execute() succeeded or threw.
			runOnDone();
		}
	}

	String getParam(final String attrName) {
		if (params.containsKey(attrName)) {
			return params.get(attrName);
		}
		return null;
	}
	
	boolean isTrueParam(final String attrName) {
	    final String value = getParam(attrName);
	    // "Yes" and "TRUE" give true; "1", an empty string or a missing key give false.
	    if ("yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
	        return true;
	    }
	    return false;
	}
	
	public void onActivityResult(final int responseCode, final Intent data) {
		final HashMap<String, String> oncompleteParams = new HashMap<String, String>();

		// A copy, so adding "_launchresults" does not change the stored params.
		for (final String paramName : params.keySet()) {
			oncompleteParams.put(paramName, params.get(paramName));
		}

		// Called for every response code; the shown subclasses return null unless the code is
		// RESULT_OK.
		final String result = getResult(responseCode, data);

		if (result != null) {
			// Transfer the result of the launch intent to the oncomplete parameter set.
			oncompleteParams.put("_launchresults", result);
		}

		// Run the `oncomplete` action so that the external activity can return to
		// whatever action the configuration wants to run.
		if (hasParam("oncomplete") && responseCode != Activity.RESULT_CANCELED) {
			// Any response code other than RESULT_CANCELED runs oncomplete; an action failure is
			// only logged as a warning.
			final RootView container = ApplicationContext.getInstance().getContainer();
			try {
				container.getActionManager().runAction(getParam("oncomplete"), container, oncompleteParams);
			} catch (final Exception ex) {
				Logger2.warn("LaunchIntent", "Error running `oncomplete` action `%s`: %s.", getParam("oncomplete"), ex.getMessage());
			}
		}

		// Runs on every return, including cancel, after any oncomplete action.
		restoreOrientation();
	}

	/**
	 * The datasource must exist and use the JSON provider; otherwise this throws before any
	 * upload.
	 */
	void setDatasourceData(final RootView container, final String datasourceName, final String data) throws Exception {
		final DataSource dataSource = container.findDataSource(datasourceName);
		if (dataSource == null) {
			throw new Exception(String.format("Couldn't find datasource named `%s` to return data.", datasourceName));
		}

		if (!(dataSource.getProvider() instanceof JsonDataSourceProvider)) {
			throw new Exception("Error - launch intent datasources must have `providertype=\"json\"`.");
		}

		dataSource.uploadData(data);
	}

	/**
	 * More than one URI gives an array of {"url":...} objects, one URI gives a single object, and
	 * an empty list returns null.
	 */
	String toJson(final List<Uri> imageURIS) throws Exception {
		if (imageURIS == null) {
			throw new Exception("Null image lists can't be converted to JSON (this should never happen).");
		}
		String innerJSON = null;
		if (imageURIS.size() > 1) {
			final JSONArray arr = new JSONArray();
			for (final Uri thisURI : imageURIS) {
				final JSONObject obj = new JSONObject();
				obj.put("url", thisURI.toString());
				arr.put(obj);
			}
			innerJSON = arr.toString();
		} else if (imageURIS.size() == 1) {
			final JSONObject obj = new JSONObject();
			obj.put("url", imageURIS.get(0).toString());
			innerJSON = obj.toString();
		}
		return innerJSON;
	}

	protected String getName() {
		return "";
	}

	/**
	 * Returns null by default, so a subclass that does not override it never adds
	 * "_launchresults".
	 */
	String getResult(final int responseCode, final Intent data) {
		return null;
	}

	public abstract int getRequestCode();

	protected abstract void execute();
}
