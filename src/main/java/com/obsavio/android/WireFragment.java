/*
 * Hosts one wire screen as an Android Fragment. onCreateView reads file paths from its arguments,
 * parses the wire file through a RuntimeManager into a WireNode, builds the RootView from it, and
 * registers the parser and a cookie-holding HTTP context with the shared ApplicationContext.
 * Start, stop, resume and pause are forwarded to the registered ContainerLifecycle listeners
 * unless fatalError is set, and resumeWire and pauseWire also resume or stop the layout thread. A
 * global layout listener on the root view infers keyboard show and hide, and queues the focused
 * container's onshow or onhide action on the layout thread. A parse failure sets fatalError and
 * raises WireErrorDialog instead of a layout.
 */
package com.obsavio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obsavio.android.intent.LaunchIntent;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.ContainerLifecycle;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.VideoViewContainer;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.runtime.JavaScriptContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.cache.CacheManager;
import com.obsavio.android.util.billing.FacebookAuthHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * WireFragment
 * 
 * The base view of the engine. It parses the wire file and builds its layout.
 */
public class WireFragment extends Fragment {
	// Used to track if we have checked Google Play Services yet.
	private boolean googlePlayChecked = false;
	/**
	 * Set when wire parsing fails and read by WireErrorOkListener; while it is true, start, stop,
	 * resume and pause notifications to listeners are skipped, but onDestroy still notifies.
	 */
	boolean fatalError = false;
	
	// Used to keep track if we have resumed already.
	private boolean hasResumed = false;

	/**
	 * Last Container found by getFocusedScreen, returned again when the window has no focused
	 * view.
	 */
	private Container focusedView = null;
	/**
	 * Keyboard state from the last layout pass, so the show and hide handlers fire only when it
	 * changes.
	 */
	private boolean keyboardShown = false;
	/**
	 * Data URI of the launching intent, held until consumePendingUri takes it.
	 */
	private String pendingUri;
	
	private WireNode wireNode;
	private RootView rootView;
	private RuntimeManager parser = null;
	public HashMap<String,Long> loadTimes;
	
	/**
	 * Created in onCreateView, so addListener and the lifecycle callbacks rely on that method
	 * having run first.
	 */
	private Set<ContainerLifecycle> listeners;
	/**
	 * Saved instance state kept from onCreateView until restoreState hands it out.
	 */
	private Bundle savedState;
	
	/**
	 * Overwritten by every onCreateView, so these static fields refer to the most recently created
	 * fragment and its activity.
	 */
	public static WireFragment instance;
	public static Activity currentActivity;
	private CacheManager engine;
	/**
	 * Static copy of the mcdir argument, also overwritten on each onCreateView.
	 */
	public static String mcDirectory;
	
	private ProgressBar progressBar;
	
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	
	public static Fragment getInstance() {
		return instance;
	}
	
	/**
	 * Currently always returns false.
	 */
	public boolean isLoggingEnabled() {
		return false;
	}
	
	/**
	 * True only when the wire node has a windowtitle attribute and windowtitlehide equals no in
	 * any letter case; windowtitlehide NO gives true, a missing windowtitlehide gives false, and a
	 * null wireNode gives false.
	 */
	private boolean isWindowTitleShown() {
		if (wireNode == null) {
			return false;
		}
		String title = wireNode.getAttribute("windowtitle");
		String hidStr = wireNode.getAttribute("windowtitlehide");
		return (title != null && hidStr != null && hidStr.equalsIgnoreCase("no"));		
	}
	
	/**
	 * Shrinks the value of the view height if the window title is shown.
	 */
	private void adjustForWindowTitle() {
		// Refreshes the stored screen size before shrinking it; with a height of 1920 and
		// DeviceMatcher.scale(40) returning 120, layout sees 1800.
		DeviceMatcher.updateScreenSize();
		if (isWindowTitleShown()) {
			Point p = DeviceMatcher.getScreenSize();
			DeviceMatcher.setScreenSize(new Point(p.x, p.y - DeviceMatcher.scale(40)));
		}
	}
	
	public CacheManager getEngine() {
		return engine;
	}
	
	/**
	 * Finds the Container owning the focused view: the view itself if it is one, otherwise its
	 * nearest Container ancestor. The result is cached in focusedView, cleared when no ancestor is
	 * a Container, and returned unchanged when nothing has focus.
	 */
	public Container getFocusedScreen() {
		Activity main = getActivity();
		View focus = main.getWindow().getCurrentFocus();
		if (focus instanceof Container) {
			return (Container) focus;
		}
		
		if (focus == null) { return this.focusedView; }
		
		ViewParent parent = focus.getParent();
		
		while (parent  != null && ((parent instanceof Container) == false)) {
			parent = parent.getParent();
		}
		
		if (parent == null) {
			this.focusedView = null;
		}
		else {
			this.focusedView = (Container) parent;
		}
		return this.focusedView;
	}
	
	public String getWireName() {
		// Casts the static currentActivity rather than getActivity(), so currentActivity must
		// already be set and be a ClientAppScreenImpl; onCreateView assigns it before its first
		// call here.
		ClientAppScreenImpl currentContext = (ClientAppScreenImpl)getCurrentActivity();
		return currentContext.getCurrentWire().getName();
	}
	
	/**
	 * Returns an empty string, never null, when no URI is pending, and clears the value so a
	 * second call also returns empty.
	 */
	public String consumePendingUri() {
		String s = "";
		if (pendingUri != null) {
			s += pendingUri;
		}
		pendingUri = null;
		return s;
	}
	
	/**
	 * Compares the default display's current size, so 1080 by 1920 gives portrait and equal sides
	 * give square.
	 */
	public String getOrientation() {
		Activity activity = getActivity();
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int width = size.x;
		int height = size.y;
		
		if (width == height) return "square";
		else if (width < height) return "portrait";
		else return "landscape";
	}
	
	public void openCurrentScreen() {
		// Reuses ApplicationContext's activity-result path with this wire's name, a fixed request
		// code, RESULT_OK and no data.
		ApplicationContext.getInstance().onActivityResult(getWireName(), 1200, Activity.RESULT_OK, null);
	}
	
	/**
	 * Stops the layout thread and all playback.
	 */
	public void pauseWire() {
		Logger2.info("WireFragment", "Pausing WireFragment.");
		
		// With no root view, nothing below runs: listeners are not paused and the layout thread is
		// not stopped.
		if (rootView == null) {
			return;
		}
		
		if (fatalError == false) {
			// Notify listeners.
			for (ContainerLifecycle listener: listeners) {
				listener.onPause();
			}
		}
		
		if (rootView != null) {
			// A failing suspend action is only logged, so the shake listener is still unregistered
			// and playback still stops.
			try {
				rootView.getActionManager().onSuspend(rootView);
			}
			catch (Exception ex) {
				Logger2.error("WireFragment", ex, "Error running suspend actions: %s.", ex.getMessage());
			}
		}
		
		if (rootView != null) {
			rootView.unregisterShakeListener();
		}
		
		// Stops the thread of whatever wire ApplicationContext holds now; resumeWire sets it back
		// to this fragment's parser.
		ApplicationContext.getInstance().getWire().stopLayoutThread();
		ApplicationContext.getInstance().stopAllPlayback();
	}
	
	/**
	 * Hands the saved state to all listeners.
	 */
	public void restoreState() {
		// Listeners receive the state kept by onCreateView, which is then dropped, so a second
		// call passes null.
		for (ContainerLifecycle listener: listeners) {
			listener.onCreate(this.savedState);
		}
		savedState = null;
	}
	
	/**
	 * Removes the layout listener.
	 */
	public void removeLayoutListener() {
		// Does nothing if no root view was built or no layout listener was added, as happens after
		// a parse failure.
		if (this.rootView != null && this.layoutListener != null) {
			this.rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this.layoutListener);
		}
	}
	
	/**
	 * Unloads this screen.
	 */
	public void unloadScreen() {
		// Removes from ApplicationContext the plugin registered under this wire's name.
		ApplicationContext.getInstance().removePlugin(this.getWireName());
	}
	
	public void restart() {
		System.out.println("restart Method called -------------------------------------");
	}
	
	/**
	 * Resumes the layout thread and runs the resume actions.
	 */
	public void resumeWire() {
		Logger2.info("WireFragment", "Resuming WireFragment.");
		
		final RootView root;
		
		// This fragment's parser is registered again first, so getWire returns it when its layout
		// thread is resumed.
		ApplicationContext.getInstance().setWire(parser);

		ApplicationContext.getInstance().getWire().resumeLayoutThread();
		root = ApplicationContext.getInstance().getContainer();
		Services.fileOptions.logError(3, "WireFragment Starting onResume with started : " +  this.hasResumed + " root is null : " + (root == null), null);
		// Forces a redraw of the container ApplicationContext currently holds.
		if (root != null) {
			root.invalidate();
		}
		
		// Resume actions are skipped on the first resume after creation, because hasResumed only
		// becomes true below; later resumes run them.
		if (this.hasResumed && root != null) {
			try {
				Services.fileOptions.logError(3, "WireFragment Starting to run resume actions: ", null);
				root.getActionManager().onResume(root);
				Services.fileOptions.logError(3, "WireFragment Finished running resume actions: ", null);
			}
			catch (Exception ex) {
				Services.fileOptions.logError(1, "WireFragmentError running resume actions:", ex);
			}
		}
		
		hasResumed = true;
		
		if (fatalError == false) {
			// Notify listeners.
			for (ContainerLifecycle listener: listeners) {
				listener.onResume();
			}
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode ,Intent data) {
		// A fatal error closes the wire, but the result is still dispatched below.
		if (fatalError){
			Services.fileOptions.logError(1, "Fatal Error On Activity Result :: requestCode" + requestCode, null);
			AppMain.appRepository.closeWire(true);
		}
		// Results for this request code go only to VideoViewContainer, and only on RESULT_OK. Any
		// other result code for it is dropped.
		if (requestCode == 61441) {
			if (resultCode == Activity.RESULT_OK) {
				VideoViewContainer.handleResult(data);
			}
			return;
		}
		
		// ApplicationContext sees the result first; true means it consumed it.
		boolean bypass = ApplicationContext.getInstance().onActivityResult(getWireName(), requestCode, resultCode, data);
		if (bypass == true) return;
		
		// Let the Facebook helper take its authorization result.
		if (FacebookAuthHelper.handleActivityResult(requestCode, resultCode, data)) {
			// When the auth helper consumed the result, only request code 1005 still reaches the
			// superclass; other codes stop here.
			if (requestCode == 1005) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Logger2.verbose("WireFragment", "Received Facebook's authorization return value.");
			}
			return;
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Screen size is recomputed for the new configuration before the root is laid out again.
		adjustForWindowTitle();
	
		if (focusedView != null) {
			focusedView.requestFocus();
		}

		if (this.rootView != null) {
			// Resets and re-finishes the root layout against the new size, then reruns the onshow
			// or onhide handler that matches the last known keyboard state.
			ApplicationContext.getInstance().getWire().resetContainer(this.rootView);
			ApplicationContext.getInstance().getWire().finishRootLayout(this.rootView);
			
			if (keyboardShown) {
				runOnShowHandler();
			}
			else {
				runOnHideHandler();
			}
		}
		else {
			Logger2.warn("WireFragment", "Root view was null in onConfigurationChanged.  This is bad.");
		}
	}
	

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity me = this.getActivity();
		Intent intent = me.getIntent();
		// Arguments must be set and carry mcdir, mcwiredir and wirefilename; a missing bundle
		// fails on the next line.
		Bundle params = getArguments();	
		String wireDir = params.getString("mcdir");
		mcDirectory = wireDir;
		String wireRoot = params.getString("mcwiredir");
		FileUtils.createTempDirectories(getActivity());
		FileUtils.setWireDirectory(wireDir);
		ApplicationContext.setAppContext(getActivity());
		
		Uri optionalUri = intent.getData();
		if (optionalUri != null) {
			pendingUri = optionalUri.toString();
		}
		
		// Static fields are set before getWireName is first called, because getWireName casts
		// currentActivity.
		WireFragment.instance = this;
		WireFragment.currentActivity = this.getActivity();
		// A fresh, empty set on each view creation; only listeners added through addListener after
		// this point are notified.
		listeners = new HashSet<ContainerLifecycle>();
		parser = new RuntimeManager(getWireName());
		ApplicationContext.getInstance().setWire(this.parser);
		ApplicationContext.getInstance().initializeApp();
		LaunchIntent.registerIntents();
		LaunchIntent.launchSubroutine(getWireName());
		
		 // Webkit won't let us access cookies outside of a sync manager.
		CookieSyncManager.createInstance(getActivity());
		// One cookie store is placed in the HTTP context registered with ApplicationContext.
		BasicCookieStore cookieStore = new BasicCookieStore();
		HttpContext ctx = new BasicHttpContext();
		
		// Assign all cookies.
		ctx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		ApplicationContext.getInstance().setHttpContext(ctx);

		// Indeterminate large spinner, kept in progressBar.
		ProgressBar pb = new ProgressBar(this.getActivity().getBaseContext(),null,android.R.attr.progressBarStyleLargeInverse);
		this.progressBar = pb;
		pb.setIndeterminate(true);
		
		String pushTokenId = null;
		
		try {
			Logger2.info("WireFragment", "Nimbus Android engine v%s starting.",
					AppSettings.getVersion());
			
			engine = CacheManager.getInstance();
			String wireFile = params.getString("wirefilename");
			
			// See if we should run in fullscreen mode.
			String applicationId = ApplicationContext.getInstance().getProperties().getProperty("applicationId");
			// The applicationId property is reused as the argument to processFile when push is
			// enabled below.
			pushTokenId = applicationId;
			String fullscreen = ApplicationContext.getInstance().getProperties().getProperty("fullscreen");
			// Fullscreen is applied only for the property value yes, in any letter case.
			if (fullscreen != null && fullscreen.equalsIgnoreCase("yes")) {
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
			if (wireFile != null) {
				try {
					// Plain concatenation, so mcwiredir must end with a separator: dir/ plus
					// main.wire gives dir/main.wire.
					String wireFilePath = wireRoot + wireFile;
					File f = new File(wireFilePath);
					FileInputStream fis = new FileInputStream(f);
					
					int x = wireDir.lastIndexOf("//");
					String sessionToken = (x >= 0) ? wireDir.substring(0, x) : wireDir;
					
					sessionToken = "file://" + sessionToken;
					ApplicationContext.getInstance().setSessionToken(sessionToken);					
					
					// Each .wire in the file name becomes .html, so main.wire gives main.html as
					// the functions file.
					JavaScriptContext.setFunctionsFile(f.getName().replace(".wire", ".html")); // remove the wire and add html 
					
					wireNode = parser.parseWire(fis, null);
					
					Services.fileOptions.logError(3, "Parsing Complete ------------ ", null);
				}
				catch (IOException ex) {
					// I/O failures, including a missing file, become WireParseException so the
					// single catch below handles every parse failure.
					throw new WireParseException(
							"Error parsing wire file: " + ex.getMessage());
				}
				
				// Title adjustments run before the root container is created, so it is built
				// against the reduced height.
				adjustForWindowTitle();
				updateWindowTitle();
				
				rootView = (RootView) parser.createRootContainer(wireNode);
				Services.fileOptions.logError(3, "Building RootView Complete  -------------", null);
				
				// The set was created empty earlier in this method, so only listeners added since
				// then get onCreate here.
				for (ContainerLifecycle listener: listeners) {
					listener.onCreate(savedInstanceState);
				}

			}
			else {
				throw new WireParseException("No wire file to parse ");
			}
		}
		catch (WireParseException e) {
			// On failure the root view is not built here, and fatalError then gates listener
			// notifications and the error dialog's OK action.
			this.fatalError = true;
			Logger2.error("WireFragment", e, "Wire Parsing Error: " + e.getMessage());
			showWireError(e);
		}
		
		// Push processing runs even after a parse failure; pushEnabled must be exactly yes or
		// parse, matched case-sensitively.
		String pushEnabled = ApplicationContext.getInstance().getProperties().getProperty("pushEnabled");
		
		if (pushEnabled != null && 
				(pushEnabled.equals("yes") || pushEnabled.equals("parse"))) {
			ApplicationContext.getInstance().processFile(pushTokenId);
		}
		
		// Keep the soft keyboard hidden by default.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if (rootView != null) {
			// Watches the visible frame to detect when the keyboard is shown or hidden.
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (rootView == null) {
						return;
					}
					
					Rect r = new Rect();
					rootView.getWindowVisibleDisplayFrame(r);
					int screenHeight = r.bottom - r.top;
					int heightDiff = rootView.getHeight() - screenHeight;
					boolean isShown = (heightDiff > 100);
					
					if (isShown && keyboardShown == false) {
						runOnShowHandler();
					}
					else if (!isShown && keyboardShown == true) {
						runOnHideHandler();
					}
					
					keyboardShown = isShown;
					// Refreshes the cached focused container after every layout pass.
					focusedView = getFocusedScreen();
				}
			};
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		}
		
		// Kept for a later restoreState call.
		savedState = savedInstanceState;
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Notify all listeners.
		for (ContainerLifecycle listener: listeners) {
			// Unlike the other lifecycle callbacks, this notifies listeners even when fatalError
			// is set.
			listener.onDestroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {

	    super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		resumeWire();
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		
		if (fatalError == false) {
			// Notify listeners.
			for (ContainerLifecycle listener: listeners) {
				listener.onStart();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (fatalError == false) {
			// Notify listeners.
			for (ContainerLifecycle listener: listeners) {
				listener.onStop();
			}
		}
	}
	
	public void updateWindowTitle() {
		// Acts only when the current activity is a ClientAppScreenImpl, and reads wireNode
		// directly, so a parsed wire node is needed.
		if (currentActivity instanceof ClientAppScreenImpl) {
			boolean showWindowTitle = isWindowTitleShown();
			String title = wireNode.getAttribute("windowtitle");
			
			if (showWindowTitle) {
				((ClientAppScreenImpl)currentActivity).setTitleBarText(title);
			}
			else {
				((ClientAppScreenImpl)currentActivity).hideTitleBar();
			}
		}
	}
	
	/**
	 * Verifies that Google Play Services is available, prompting for an update when possible.
	 * @throws WireParseException 
	 */
	public void checkGooglePlayServices() throws WireParseException {
		// The flag is set before checking, so the check and any dialog happen at most once per
		// fragment, even when the first check fails.
		if (this.googlePlayChecked) {
			return;
		}
		
		this.googlePlayChecked = true;
		
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		
		if (code == ConnectionResult.SUCCESS) {
			// Everything works.  
			return;
		}
		
		// Errors the user cannot fix throw; fixable ones show the update dialog instead.
		if (!GooglePlayServicesUtil.isUserRecoverableError(code)) {
			throw new WireParseException("There was an unrecoverable error " +
					"with regards to Google Play Services.");
		}
		
		showGooglePlayDialog();
	}

	
	void showGooglePlayDialog() {
		// Posted to the UI thread so the dialog is built there whatever thread calls this.
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {		
				RootView errorView = new RootView(WireFragment.getCurrentActivity());
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(WireFragment.getCurrentActivity());
				errorDialog.setTitle("Google Play Services");
				errorDialog.setView(errorView);
				errorDialog.setMessage("Google Play Services is either disabled or needs to be updated.");
				errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
				errorDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger2.info("WireFragment", "Launching Google Play Services entry in Play store.");
						// Tries the store app link first, and falls back to the web link when no
						// activity handles it.
						try {
							Intent launch = new Intent(Intent.ACTION_VIEW);
							launch.setData(Uri.parse("market://details?id=com.google.android.gms"));
							startActivity(launch);
						}
						catch (ActivityNotFoundException exception) {
				            Intent launch = new Intent(Intent.ACTION_VIEW);
				            launch.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
				            startActivity(launch);
						}
					}
				});
				// Cancelling the dialog, for instance with back, closes the wire.
				errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						AppMain.appRepository.closeWire(true);
					}
				});
				
				
				
				errorDialog.show();		
			}
		});
	}	
	
	/**
	 * Runs the onhide handler of the focused container.
	 */
	void runOnHideHandler() {
		ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(null) {
			
			@Override
			protected void execute() {
				// The focused container is looked up when the task runs on the layout thread, not
				// when it is queued.
				Container container = getFocusedScreen();
				
				// Containers without an onhide attribute are skipped silently.
				if (container == null || 
						container.getAttributeManager().hasAttribute("onhide") == false) {
					return;
				}
				
				String onHide = container.getAttributeManager().getString("onhide", container);
				
				try {
					// Runs the attribute's action through the root view's action manager with all
					// of the container's attributes; failures are only logged.
					container.getRootView().getActionManager().runAction(onHide, container, container.getAttributeManager().getAttributes());
				}
				catch (Exception ex) {
					Logger2.error("WireFragment", ex, "There was an error running an ONHIDE event: %s.", ex.getMessage());
				}
			}
			
			@Override
			public String toString() {
				return "WireFragment: onKeyboardHidden";
			}
		});
	}
	
	/**
	 * Runs the onshow handler of the focused container.
	 */
	void runOnShowHandler() {
		ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(null) {
			
			@Override
			protected void execute() {
				// Same steps as runOnHideHandler, using the onshow attribute.
				Container container = getFocusedScreen();
				
				if (container == null || 
						container.getAttributeManager().hasAttribute("onshow") == false) {
					return;
				}
				
				String onShow = container.getAttributeManager().getString("onshow", container);
				
				try {
					container.getRootView().getActionManager().runAction(onShow, container, container.getAttributeManager().getAttributes());
				}
				catch (Exception ex) {
					Logger2.error("WireFragment", ex, "There was an error running an ONSHOW event: %s.", ex.getMessage());
				}
			}
			
			@Override
			public String toString() {
				return "WireFragment: onKeyboardShown";
			}
		});
	}
	
	/**
	 * Creates an error dialog with the given error message.
	 * @param wireError
	 */
	public void showWireError(final WireParseException wireError) {
		// Logged at level 1 before the dialog is posted to the UI thread, so this can be called
		// from any thread.
		Services.fileOptions.logError(1, wireError.getMessage() , null);
		
		getActivity().runOnUiThread(new WireErrorDialog(this, wireError));
	}
	
	/**
	 * Hands the given value to the app on a background thread.
	 */
	public void openUrl(final String url) {
		// The repository call runs off the UI thread; execute's first argument becomes params[0],
		// so only url is used.
		new AsyncTask<String,Void,Void>() {
			@Override
			protected Void doInBackground(String... params) {
				
				AppMain.appRepository.handleObject(params[0]);
				
				return null;
			}
		}.execute(url,null, null);
	}
	
	/**
	 * True if we have an error; meaning that the only thing that is being displayed
	 * is the error message.
	 * @param val
	 */
	public void setFatalError(boolean val) {
		// Setting it true stops start, stop, resume and pause notifications, and lets the error
		// dialog's OK button unload the screen.
		this.fatalError = val;
	}
	
	/**
	 * Adds a new listener that will be notified upon various lifecycle events.
	 * @param listener
	 */
	public void addListener(ContainerLifecycle listener) {
		// Needs onCreateView to have created the set; adding an equal listener twice keeps one
		// entry.
		listeners.add(listener);
	}
}
