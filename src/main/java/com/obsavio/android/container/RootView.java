/*
 * Acts as the top panel of a loaded wire and the registry its parts share: aliases, data sources,
 * templates, HTTP headers and subwires are stored by name as parsing adds them, and other
 * containers look them up later. The constructor builds all maps and managers and registers the
 * panel as a listener on the WireFragment instance, which then drives the lifecycle callbacks. On
 * start it may ask WireDownloader for an update, and onUpdateDownloaded restarts the fragment.
 * String values are resolved either by JavaScriptContext or by the sync cache, chosen by
 * AppSettings. A "terminate" or "exit" type shuts the wire down.
 */
package com.obsavio.android.container;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.AppSettings;
import com.obsavio.android.WireFragment;
import com.obsavio.android.action.ActionManager;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.LayoutException;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.core.ShakeListener;
import com.obsavio.android.core.StyleManager;
import com.obsavio.android.core.WireDocumentLoader;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.DataSourceType;
import com.obsavio.android.datasources.HttpHeader;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.runtime.JavaScriptContext;
import com.obsavio.android.template.TextTemplate;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.util.WireDownloader;
import com.obsavio.android.util.cache.JsSyncCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RootView extends StyledPanel implements ContainerLifecycle {
	private static final String TAG = "RootView";

	public TextField connector;
	private ShakeListener shakeListener;
	private Sensor accelerometer;
	private ActionManager actionManager;
	/**
	 * Maps an alias name to its container; addAlias fills it, and a later declaration of the same
	 * name replaces the earlier one.
	 */
	private Map<String, Container>		aliasMap;
	private String 						appToken;
	private Bundle 						bundles;
	private Map<String, DataSource>		dataSourceMap;
	private String 						file;
	private Map<String, HttpHeader> 	httpHeadersMap;
	private String						mode;
	private ArrayList<Container>		onDeviceRotate;
	private String						productId;
	/**
	 * Handed to WireDownloader as the place to show download progress; stays null unless
	 * setProgressTarget is called.
	 */
	private ProgressBarContainer 		progressTarget = null;
	private Properties 					properties;
	private PropertyManager		 		rootPropertyManager;
	private String 						revision;
	private StyleManager  				styleManager;
	private Map<String, IncludeContainer> subwires;
	// JS cache
	private JsSyncCache 				syncJS;
	private Map<String, TextTemplate>   templatesMap;
	/**
	 * True by default; setWillUpdate(false) stops onStart from checking for an update.
	 */
	private boolean 					willUpdate = true;
	private WireDocumentLoader 			wireParser;
	private boolean						devMode;
	/**
	 * At most one dialog is kept: showUpdatingDialog dismisses any showing one before opening a
	 * new one, and onDestroy dismisses and clears it.
	 */
	private ProgressDialog				updatingDialog;

	public RootView(Context context) {
		super(context);
		// Starts at zero width and height; onDeviceRotate later sizes the panel to the display.
		setLayoutParams(new WireLayout.LayoutParams(0, 0));		
		actionManager = new ActionManager(this);	
		aliasMap = new HashMap<String, Container>();
		dataSourceMap = new HashMap<String, DataSource>(); 
		subwires = new HashMap<String, IncludeContainer>();
		styleManager = new StyleManager();
		rootPropertyManager = new PropertyManager(this);	
		templatesMap = new HashMap<String, TextTemplate>();
		httpHeadersMap = new HashMap<String, HttpHeader>();
		wireParser = new WireDocumentLoader();	
		bundles = new Bundle();
		// Containers listed for rotation handling; this class only stores and hands out the list.
		onDeviceRotate = new ArrayList<Container>();
		setName("RootView");
		devMode = false;
	
		// The panel is passed in both argument positions, so the attribute manager resolves values
		// against the panel itself.
		setAttributeManager(new AttributeManager(this, this));
		
		((WireFragment)WireFragment.getInstance()).addListener(this);
	}		
	
	
	
	void checkForUpdate() {
		// Without a network connection the check returns quietly and nothing is downloaded.
		if (!ApplicationContext.getInstance().isNetworkConnected())
			return;

		WireDownloader wireDownloader = new WireDownloader(this);		
		// With properties loaded, the "mode" property is used and may be null if absent; only when
		// no Properties object is set at all does the mode default to "adhoc".
		String mode = (properties != null) ? getProperties().getProperty("mode",null) : "adhoc";		
		// Sends the token, the progress target and the current revision so the downloader can
		// compare against the installed revision.
		wireDownloader.checkForUpdateDefaults(getAppToken(), getProgressTarget(), getRevision(), mode);
	}
					

	public void showUpdatingDialog() {
		if (updatingDialog != null && updatingDialog.isShowing())
			updatingDialog.dismiss();
		// Uses an empty title and the fixed "Updating..." message.
		updatingDialog = ProgressDialog.show(getContext(), "", "Updating...");
	}
	
	boolean isDevMode() {
		return devMode;
	}
	
	
	/**
	 * The listener is registered only when the device reports an accelerometer; otherwise
	 * shakeListener stays null and unregisterShakeListener does nothing. The field keeps only the
	 * latest listener, and unregisterShakeListener unregisters just that one.
	 */
	public void registerShakeListener() {
		PackageManager packageManager = WireFragment.getCurrentActivity().getPackageManager();
		
		// Without an accelerometer only a warning is logged; no listener is created, so
		// unregisterShakeListener later does nothing.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
		    Logger2.warn(TAG, "This device is reporting that it doesn't have an accelerometer.");
		}
		else {
		    SensorManager mSensorManager =
		        (SensorManager) WireFragment.getCurrentActivity()
		            .getSystemService(
		                Context.SENSOR_SERVICE);
		    accelerometer = mSensorManager
		        .getDefaultSensor(
		            Sensor.TYPE_ACCELEROMETER);
		    shakeListener =
		        new ShakeListener(this);
		    // SENSOR_DELAY_UI asks the platform for a rate suited to user-interface updates.
		    mSensorManager
		        .registerListener(
		            shakeListener,
		            accelerometer,
		            SensorManager.SENSOR_DELAY_UI);
		    Logger2.info(TAG, "Rootview registered shake listener.  Shake it like a Polaroid picture...  %s", this.toString());
		}
	}	
	
	public void unregisterShakeListener() {
		// If an accelerometer was set up, clean up and release our listeners from the SensorEvents
		// callbacks from Android.
		if (null != shakeListener) {
		    SensorManager sensorService = (SensorManager) WireFragment.getCurrentActivity().getSystemService(Context.SENSOR_SERVICE);        
		    // Unregisters from the same sensor that was stored at registration.
		    sensorService.unregisterListener( shakeListener, accelerometer );
		    // Clearing the field makes a second unregister call a no-op.
		    shakeListener = null;
		    Logger2.info(TAG, "Rootview unregistered shake listener.  %s", this.toString());
		}
	}
	
	boolean willUpdate() {
		return willUpdate;
	}

	@Override
	public void applyAttributes(Map<String,String> options) throws IOException {
		super.applyAttributes(options);
	}
	
	public void addAlias(String variable, Container container) {
		// A null container is ignored and any existing alias of that name is kept.
		if (container == null) return;
		
		// The warning appears only when a non-null container was already stored; the put below
		// replaces it either way.
		if (aliasMap.containsKey(variable) && aliasMap.get(variable) != null)
			Logger2.warn(TAG, "Alias `%s` is already declared for `%s` and is being overwritten to point to `%s`.", variable, aliasMap.get(variable).getPath(),container.getPath());

		aliasMap.put(variable, container);
	}

	@Override
	public void setRootAttribute(String key, String value) {
		// Root attributes are stored in the property manager with this panel as their owner.
		rootPropertyManager.setProperty(key, value, this);
	}

	@Override
	public void applyAttributes() {
		try {
			// A plain RootView skips the base attribute pass; only an IncludeContainer subclass
			// runs it, and any exception there is logged rather than thrown.
			if (!(this instanceof IncludeContainer))
				return;
			
			super.applyAttributes();
		} catch (Exception e) {
			Logger2.error(TAG, e, "Error building RootView: %s.", e.getMessage());
		}
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	/**
	 * A download runs only when updates are enabled, willUpdate is true (the default) and a
	 * revision is set; checkForUpdate also needs a network connection.
	 */
	@Override
	public void onStart() {
		if(AppSettings.isUpdateEnabled())
		if (willUpdate() && getRevision() != null)
			checkForUpdate();
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		if (updatingDialog != null && updatingDialog.isShowing())
			updatingDialog.dismiss();
		// Dropping the reference lets the next showUpdatingDialog start fresh.
		updatingDialog = null;
	}

	@Override
	public void onCreate(Bundle state) {}

	public ActionManager getActionManager() {
		return actionManager;
	}

	
	public Map<String, Container> getAliasMap() {
		return aliasMap;
	}
	
	public String getAppToken() {
		return appToken;
	}

	public Bundle getBundles() {
		return bundles;
	}

	public Map<String, DataSource> getDataSourceMap() {
		return dataSourceMap;
	}
	
	public String getFile() {
		return file;
	}

	public Map<String, HttpHeader> getHttpHeaderMap() {
		return httpHeadersMap;
	}

	/**
	 * Same map as getHttpHeaderMap; both setter spellings also replace this one map.
	 */
	public Map<String, HttpHeader> getHttpHeadersMap() {
		return httpHeadersMap;
	}

	public String getMode() {
		return mode;
	}

	public ArrayList<Container> getOnDeviceRotate() {
		return onDeviceRotate;
	}
	
	/**
	 * Delegates to the property manager, so the result reflects whatever it currently holds.
	 */
	public Map<String,String> getPreferences() {
		return rootPropertyManager.getAllAppPreferences();
	}
	

	public String getProductId() {
		return productId;
	}

	ProgressBarContainer getProgressTarget() {
		return progressTarget;
	}
	public Properties getProperties() {
		return properties;
	}
	
	public PropertyManager getPropertyManager() {
		return rootPropertyManager;
	}

	String getRevision() {
		return revision;
	}

	public StyleManager getStyleManager() {
		return styleManager;
	}
	
	Map<String, IncludeContainer> getSubwires() {
		return subwires;
	}

	JsSyncCache getSyncJS() {
		return syncJS;
	}
	
	public Map<String, TextTemplate>  getTemplatesMap() {
		return templatesMap;
	}
	
	public WireDocumentLoader getWireParser() {
		return wireParser;
	}

	@Override
	public void applyLayout() {
		super.applyLayout();
		// Marks the layout as built only after the superclass has finished laying out.
		setLayoutBuilt(true);
	}

	/**
	 * The type argument is not consulted; any finished download restarts the fragment.
	 */
	public void onUpdateDownloaded(String type) {
		WireFragment fragment = ((WireFragment)WireFragment.getInstance());
		fragment.restart();
	}
	
	public String resolveString(String value) throws LayoutException {
		
		// AppSettings picks the resolver, so the same input may resolve differently depending on
		// whether JavaScript is enabled.
		if (AppSettings.isJavaScriptEnabled()) {
			try {
				value = JavaScriptContext.getInstance().evaluateExpression(value);
			}
			catch (WireParseException e) {
				// Report the bad expression and return the value unchanged.
				((WireFragment)WireFragment.getInstance()).showWireError(e);
			}
		}
		else {
			// Requires setSyncJS to have been called first, since syncJS is otherwise null here.
			value = syncJS.resolve(value);
		}

		return value;
	}
	

	public Bundle getBundle(String containerID) {
		// Bundles are nested by container ID; Bundle.getBundle returns null when nothing is stored
		// under that ID.
		return bundles.getBundle(containerID);
	}
	
	public DataSource findDataSource(String key) {
		// This and the lookups below return null for an unknown key, as HashMap.get does.
		return  dataSourceMap.get(key);
	}

	public HttpHeader getHttpHeader(String key) {
		return httpHeadersMap.get(key);
	}
	
	public Container getAlias(String key) {
		return aliasMap.get(key);
	}

	public String getPreference(String key) {		
		// Passes this panel as context, so the preference is read relative to the root.
		return rootPropertyManager.getAppPreference(key,this);
	}
	
	public TextTemplate getTemplate(String key) {
		return templatesMap.get(key);
	}

	@Override
	public void onDeviceRotate() {
		// Fits the layout parameters to the current display size and requests a new layout pass so
		// children re-measure to it.
		Point carteBlanche = DeviceMatcher.getDisplaySize();
		getLayoutParams().width = carteBlanche.x;
		getLayoutParams().height = carteBlanche.y;
		requestLayout();
		
		// Logged at warning level so the rotation shows up in the log.
		Logger2.warn(TAG, "Posting %s to %s.", "onrotate", this);
	}

	public void setActionManager(ActionManager actionManager) {
		this.actionManager = actionManager;
	}
	
	/**
	 * The setters below replace whole maps; later add calls write into the replacement, and
	 * entries already in the old map are not carried over.
	 */
	void setAliasMap(Map<String, Container> aliasMap) {
		this.aliasMap = aliasMap;
	}
	
	public void setAppToken(String appToken) {
		this.appToken = appToken;
	}	


	public void setBundles(Bundle bundles) {
		this.bundles = bundles;
	}

	void setDataSourceMap(Map<String, DataSource> dataSourceMap) {		
		this.dataSourceMap = dataSourceMap;
	}
	
	public void setDevMode(boolean devModeEnabled) {
		this.devMode = devModeEnabled;
	}
	
	void setFile(String file) {
		this.file = file;
	}
	
	public void setHttpHeaderMap(Map<String, HttpHeader> httpHeadersMap) {
		this.httpHeadersMap = httpHeadersMap;
	}

	public void setHttpHeadersMap(Map<String, HttpHeader> httpHeadersMap) {
		this.httpHeadersMap = httpHeadersMap;
	}

	void setMode(String mode) {
		this.mode = mode;
	}

	public void setOnDeviceRotate(ArrayList<Container> onDeviceRotate) {
		this.onDeviceRotate = onDeviceRotate;
	}

	void setProductId(String productId) {
		this.productId = productId;
	}

	void setProgressTarget(ProgressBarContainer progressTarget) {
		this.progressTarget = progressTarget;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	public void setPropertyManager(PropertyManager rootPropertyManager) {		
		this.rootPropertyManager = rootPropertyManager;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}
	
	@Override
	public void setRootView(RootView rootView) {
		// Writes the inherited rootView field directly.
		this.rootView = rootView;
	}
	
	void setStyleManager(StyleManager styleManager) {

		this.styleManager = styleManager;
	}
	
	public void setSubwires(Map<String, IncludeContainer> subwires) {
		this.subwires = subwires;
	}

	public void setSyncJS(JsSyncCache synchronizeJS) {
		this.syncJS = synchronizeJS;
	}

	
	public void setTemplatesMap(Map<String, TextTemplate> templatesHashMap) {
		this.templatesMap = templatesHashMap;
	}

	
	void setWillUpdate(boolean flag) {
		willUpdate = flag;
	}

	public void setWireParser(WireDocumentLoader wireParser) {
		this.wireParser = wireParser;
	}

	public void addDataSource(DataSource dataSource) {
		if (dataSource != null) {			
			// A DEBUG provider turns on logging for the whole application; nothing here turns it
			// off again.
			if (DataSourceType.DEBUG.equals(dataSource.getProviderType()))
				ApplicationContext.getInstance().setLoggingEnabled(true);
		}
		// A null data source is stored under a null key, which HashMap allows, so
		// findDataSource(null) then returns null.
		dataSourceMap.put((dataSource != null) ? dataSource.getName() : null, dataSource);
	}

	
	public void addTemplate(TextTemplate template) {
		// The template must be non-null because its name is read; a second template with the same
		// name replaces the first.
		templatesMap.put(template.getName(), template);
	}

	public void addHttpHeader(HttpHeader httpHeader) {
		// As with templates, a header with an already used name replaces the stored one.
		httpHeadersMap.put(httpHeader.getName(), httpHeader);
	}

	public void processNode(WireNode wireNode) throws WireParseException {
		// Delegates building to the current wire, with this panel as the container the node is
		// built into.
		ApplicationContext.getInstance().getWire().buildContainer(wireNode, this);
	}
	
	void addSubwire(String src, IncludeContainer include) {
		// Keyed by source; including the same source again replaces the earlier IncludeContainer.
		subwires.put(src, include);
	}
	
	@Override
	public void applyType(AttributeManager attributeMap) {
		// The type is read through the attribute manager with this panel as context, so it is
		// resolved like other attributes.
		String appType = attributeMap.getString("type", this);
		// Only "terminate" or "exit", in any letter case, act; other types are ignored. The steps
		// detach the layout listener, stop the wire, then tell the flow the wire has closed.
		if ("terminate".equalsIgnoreCase(appType) || "exit".equalsIgnoreCase(appType)) {
			// Let go of the foreground communicator.
			((WireFragment)WireFragment.getInstance()).removeLayoutListener();
			
			// Get the Wire to clean up and quit running.
			ApplicationContext.getInstance().getWire().stopLayoutThread();
			
			AppMain.appRepository.closeWire(false);
		}
	}
}
