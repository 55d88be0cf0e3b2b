/*
 * Shows one app's configuration items as a preference screen grouped by category, and saves the
 * user's edits as overrides. onCreate reads the app details from the arguments or the intent
 * extras, then starts a background load whose onPostExecute builds one category header per map key
 * and one typed preference per item. onCreateView binds the header views and the reset footer,
 * sets the static instance, and registers a static shared-preference listener that copies each
 * changed value into the matching item model and marks the config dirty. onPause saves every model
 * when the config is dirty, and a confirmed reset deletes the overrides and then reloads.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.net.paths.PathProvider;
import app.cache.list.StorageLocation;
import app.cache.list.RepositoryFile;
import app.comm.status.ServerStatus;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.marker.Messages;
import app.util.Services;
import app.util.StringUtils;
import app.image.source.BitmapResolver;
import app.image.source.DirectoryBitmapSource;
import app.image.source.WeakImageCache;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ProgressDialogHelper;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.category.ConfigPreferenceCategory;
import com.brinetia.mobileclient.ui.appconfig.models.ColorSetting;
import com.brinetia.mobileclient.ui.appconfig.models.ConfigItem;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownSetting;
import com.brinetia.mobileclient.ui.appconfig.models.FontSetting;
import com.brinetia.mobileclient.ui.appconfig.models.SliderSetting;
import com.brinetia.mobileclient.ui.appconfig.models.SwitchSetting;
import com.brinetia.mobileclient.ui.appconfig.models.TextSetting;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIColorPickerPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIDropdownPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIFontSelectorPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISliderPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISwitchPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class : AppConfigMainFragment
 * Purpose: Activity Main Fragment
 * 
 * @see android.preference.PreferenceFragment
 */
public class AppConfigMainFragment extends PreferenceFragment {
	
	public static String selectedApp;
	/** Key of the preference that last opened a detail screen of its own (the font selector). */
	public static String otherModelKey;
	
	/**
	 * App id passed in the arguments
	 */
	private String appId;
	/**
	 * Filled by readArguments. appId, environment and the user's organizational unit also scope
	 * the saving and deleting of user overrides.
	 */
	private String promoLevel;
	private String environment;
	private String fileName;
	private String description;
	private String configVersion;
	/**
	 * Parsed with Double.parseDouble during the load, so "2.1" becomes 2.1. A null or non-numeric
	 * value throws there and is reported through the error dialog.
	 */
	private String appVersion;
	
	/**
	 * When empty, resolveIconPath replaces it with the client's repository file name or
	 * "__default__".
	 */
	private String iconName;
	/**
	 * Label for the application name
	 */
	private TextView appNameView;
	
	private TextView appSelectedView;
	
	
	
	/**
	 * ListView which will act as canvas to put the controls in
	 */
	private ListView listView;
	
	/**
	 * Button to trigger Load Default Configuration for the current 
	 * application
	 */
	private Button defaultSettingsButton;
	
	/**
	 * Image View to load Current Application Icon
	 */
	private ImageView iconView;
	
	/**
	 * Configuration Model Loader
	 */
	private AppConfigDataSource configModelsLoader;
	
	/**
	 * The argument defaults to true when its key is absent, but stays false when there are neither
	 * arguments nor extras. When true, the load first fetches the application file before reading
	 * the controls.
	 */
	private boolean statEnabled;
	
	/**
	 * Set by the listener on each applied change. It is cleared by a load, by Cancel and after a
	 * save, and onPause saves only while it is true.
	 */
	private boolean configDirty = false;
	
	/**
	 * Lets the static listener reach the live fragment. It is set in onCreateView and cleared in
	 * onDestroyView only by the fragment it still points to.
	 */
	public static AppConfigMainFragment instance = null;
	
	public AppConfigMainFragment() {
		super();
		appNameView = null;
		appSelectedView = null;
		listView = null;
		defaultSettingsButton = null;
		iconView = null;
		configModelsLoader = null;
		statEnabled = false;
		
	}
	
	/**
	 * readArguments must run first because the background load reads appId, environment, the
	 * versions and statEnabled. The load starts before the view exists, and the screen is built
	 * later in onPostExecute.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments();
		
		loadPreferences();
	}
	
	
	/**
	 * Item id 1 is the Cancel action that onOptionsItemSelected checks for.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 1, 0, Messages.getString("Cancel")).setShowAsAction(
	            MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * The order matters. bindViews creates the footer button that bindResetButton attaches to, and
	 * instance is set before the listener is registered because the listener dereferences
	 * instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true) ;
		
		View view =  inflater.inflate(R.layout.appconfig_main_fragment_layout,
				container, false );
		instance = this;		
		bindViews(view);
		registerListener();
		bindResetButton();
		AppConfigActivity.finishOnHome = false;
		return view;
		
	}
	 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The cast requires the fragment to be hosted by AppConfigActivity.
		boolean isDialog = ((AppConfigActivity) getActivity()).isDialog();
		AppConfigActivity.finishOnHome = true;
		// Home leaves configDirty as it is, so onPause still saves any edits made so far.
		if( item.getItemId() == android.R.id.home){
			if(isDialog){
				getActivity().finish();
			}
			else {
				getActivity().onBackPressed();
			}

			// Unregistering keeps later preference writes from reaching the fragment that is
			// closing.
			PreferenceManager.getDefaultSharedPreferences(AppMain.context).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			return true;
			
		}
		
		if(item.getItemId() == 1){
			// Clearing the flag makes onPause skip the save, so edits already copied into the
			// models are not written. In dialog mode the activity also returns result code 1.
			configDirty = false;
			
			if (isDialog) {
				getActivity().setResult(1);
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}
			PreferenceManager.getDefaultSharedPreferences(AppMain.context).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}
	 
	
	
	
	/**
	 * Method to add Default Settings Button to bottom of Preference List View
	 */
	private void addDefaultSettingsButton() {
		defaultSettingsButton = new Button(getActivity());
		defaultSettingsButton.setText(Messages.getString("ConfigItemDefaultSettings"));
		// Once a footer exists, ListView wraps the adapter in a HeaderViewListAdapter, which the
		// listener unwraps when it refreshes the rows.
		listView.addFooterView(defaultSettingsButton);
	}
	
	/**
	 * Fragment arguments take precedence over the activity's intent extras. If both are null,
	 * every field keeps its constructor value.
	 */
	private void readArguments() {
		// Read the app details from the arguments or the launching intent
		Bundle args = getArguments() != null ? getArguments() : getActivity().getIntent().getExtras();
				
		if ( args!= null) {
			appId = args.getString("APP_ID");			
			appVersion = args.getString("APP_VERSION") ;
			promoLevel = args.getString("APP_PROMO_LEVEL");
			environment = args.getString("APP_ENVIRONMENT");
			statEnabled = args.getBoolean("APP_STATLE", true);
			fileName = args.getString("APP_FILE_NAME");
			description = args.getString("APP_DESCRIPTION");
			configVersion = args.getString("APP_CONFIG_VERSION");
			iconName = args.getString("APP_ICON");
		}
	}
	
	
	/**
	 * One listener serves both buttons: only the positive button triggers a reset, and either
	 * button dismisses the dialog.
	 */
	private void showConfirmationDialog() {
		final ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.conf_btn_positive) {
                    resetSettings();
                }
                dialog.getDialog().dismiss();
            }
        });

        dialog.show(getFragmentManager(), "Warning");
	}
	
	/**
	 * Runs the repository work on a background thread and builds the preference screen on the UI
	 * thread. It is called at creation and again after a reset.
	 */
	private void loadPreferences() {
		new AsyncTask<Void, Void, Map<String, List<ConfigItem>>>() {
			// Set only on failure paths. onPostExecute shows the error dialog only when this is
			// non-empty; otherwise a null result leaves the screen unchanged.
			String errorMessage=null;
			@Override
			protected Map<String,List<ConfigItem>> doInBackground(Void... params) {
					try {
						String org = AppMain.appRepository.getCurrentUser().getOrganizationalUnit();
						String userId = AppMain.appRepository.getCurrentUser().getUserId();
						if (statEnabled) {
							// Builds an AppInfo from the arguments and installs it as the
							// repository's current app while the application file is obtained.
							AppInfo statJson = new AppInfo(appId, promoLevel, environment, null);
							statJson.setBrand(appVersion);
							statJson.setPromo(configVersion);
							statJson.setEnabled(true);
							AppInfoWrapper statJsonWrapper = new AppInfoWrapper(statJson);
							AppMain.appRepository.currentApp = statJsonWrapper;

							StringBuffer errorBuf = new StringBuffer();
							// Any status other than OK aborts the load. The text written into
							// errorBuf becomes the message shown to the user.
							if(Services.logger.obtainApplicationFile(AppMain.appRepository, fileName, statJsonWrapper.list, true, errorBuf) != ServerStatus.OK) {
								errorMessage = errorBuf.toString();
								Services.fileOptions.logError(
										1, "Error in parsing configItems from device file for Application  " + appId,
										new Exception(errorMessage));
								
								return null;
							}
							AppMain.appRepository.currentApp = null;
						}
						// The loader is kept in a field because savePreferences and resetSettings
						// use it, so they rely on a load having reached this line.
						configModelsLoader = new AppConfigDataSource();
						return configModelsLoader
								.getConfigControlsByCategory(AppMain.appRepository, appId, environment, Double.parseDouble(appVersion), userId, org,
										promoLevel);
					} catch (Exception e) {
						// On this path errorMessage carries the exception text, so onPostExecute shows it.
						errorMessage = e.toString();
						Services.fileOptions.logError(
								1, "Error in retreving control models for app " + appId,
								e);
					}
					
					return null;
			}
			
			@Override
			protected void onPostExecute(final Map<String, List<ConfigItem>> resultMap) {
				// A null or empty map leaves the existing screen and its preferences in place.
				if (resultMap!=null && resultMap.size()>0) {
					Activity activity = getActivity();
					// A fresh root replaces the previous screen, so a reload after a reset
					// rebuilds every row from the new models. This is also why the dirty flag is
					// cleared.
					PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);
					root.removeAll();
					setPreferenceScreen(root);
					configDirty = false;
					// Categories appear in the map's iteration order, each followed by its items
					// in list order.
					for(String key:resultMap.keySet()) {
						PreferenceCategory category = new ConfigPreferenceCategory(activity);
						category.setTitle(key);
						root.addPreference(category);
						List<ConfigItem> items = resultMap.get(key);
						DSIPreference pref = null;
						for (ConfigItem item : items) {
							// The six setting model types each map to their own preference class.
							// The checks run in order, so an item takes the first type it is an
							// instance of.
							if(item instanceof FontSetting) {
								pref = new DSIFontSelectorPreference(activity);
							}
							else if(item instanceof ColorSetting) {
								pref = new DSIColorPickerPreference(activity);
							}
							else if(item instanceof SliderSetting) {
								pref = new DSISliderPreference(activity);
							}
							else if(item instanceof SwitchSetting) {
								pref = new DSISwitchPreference(activity);
							}
							else if(item instanceof TextSetting) {
								pref = new DSITextPreference(activity);
							}
							else if(item instanceof DropdownSetting) {
								pref = new DSIDropdownPreference(activity);
							}

							// The model must be attached before syncFromModel. If syncing fails,
							// the error is logged and the preference is still labelled and added.
							pref.setModel(item);
							try {
								pref.syncFromModel();
							} catch (DSIPreference.ConfigException e) {
								Services.fileOptions.logError(
										1, "No Model Associated with this Preference ",
										e);
							}
							pref.setDisplayText(item.getLabel());
							
							pref.setRawValue(item.getSummary());
							// The key joins the category and the item key, so category "Display"
							// with key "font" gives "Display_font". The listener looks up the
							// changed shared-preference key with findPreference, so the two must
							// match.
							pref.setKey(item.getCategory()+"_"+item.getKey());
							category.addPreference(pref);
						}
					}
					
				}
				else if(!StringUtils.isEmpty(errorMessage)){
					// The message travels in the arguments under "ErrorMessage", which is the key
					// ErrorDialogFragment reads.
					DialogFragment fragment = new ErrorDialogFragment();
					Bundle args = new Bundle();
					args.putString("ErrorMessage", errorMessage);
					fragment.setArguments(args);
					fragment.show(getFragmentManager(), "ErrorDialog");
				}
			};
			
		}.execute();
	}
	
	@Override
	public void onDestroyView() {
		// The guard stops an older fragment from unregistering the listener or clearing instance
		// once a newer fragment has taken them over.
		if (instance == this) {
			PreferenceManager.getDefaultSharedPreferences(AppMain.context).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			instance = null;
		}
		super.onDestroyView();
	}
	
	private void registerListener() {
		Services.fileOptions.logError(2, "Registering Listener for " + appId, null);
		PreferenceManager.getDefaultSharedPreferences(AppMain.context).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}
	
	/**
	 * Static, so one listener serves whichever fragment instance points to. After handling a
	 * change, it refreshes the adapter wrapped by the footer wrapper so the rows redraw.
	 */
	static SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			
				Services.fileOptions.logError(2, "Preference Changed-::"+ key, null);
				// A key with no matching preference is logged and changes nothing.
				DSIPreference pref = (DSIPreference) instance.findPreference(key);
				if(pref != null) {

	// Switch values are read as booleans and mapped to the switch's own values: true stores
	// getOnValue and false stores getOffValue, both as the model value and as the displayed value.
	if(pref instanceof DSISwitchPreference) {
		boolean value = sharedPreferences.getBoolean(key, false);

		((DSISwitchPreference)pref).setChecked(value);
		((SwitchSetting) pref.getModel()).setChecked(value);
		pref.getModel().setValue((value)?((DSISwitchPreference)pref).getOnValue():((DSISwitchPreference)pref).getOffValue());
		pref.setCurrentValue(value ? ((DSISwitchPreference) pref).getOnValue() : ((DSISwitchPreference) pref).getOffValue());
		pref.getModel().setModified(true);
		instance.configDirty = true;
		
	}
	else {
// Other preferences are read as strings. An empty value is ignored and does not mark the config
// dirty.
String value = sharedPreferences.getString(key, "");
if(!StringUtils.isEmpty(value)) {
	// Dropdowns display the label found for the stored value, while the model keeps the raw value.
	if(pref instanceof DSIDropdownPreference) {
		pref.setCurrentValue(((DropdownSetting) pref.getModel()).findLabel(value));
	}
	else {
		pref.setCurrentValue(value);
	}
	
	pref.getModel().setModified(true);
	pref.getModel().setValue(value);
	instance.configDirty = true;
	
}
	}
				}
				else {
					Services.fileOptions.logError(1, " Preference Not Found :( :( :(---------------" + key, new Exception("Preference Not Found :"+ key));
				}
				
				((BaseAdapter)((HeaderViewListAdapter)instance.listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			
			};
			};
			
			@Override
	public void onPause() {
		// Saving happens only when the listener applied a change since the last load, save or
		// cancel.
		if(configDirty) {
			savePreferences();
		}
		super.onPause();
	}
	
	/**
	 * Runs in the background. It walks every ConfigPreferenceCategory on the root, casts each
	 * child to DSIPreference and passes all models, changed or not, to saveUserOverrides.
	 */
	private void savePreferences() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				Services.fileOptions.logError(
						2,
						"Savinng Preferences For App ----------------", null);
				PreferenceScreen root = getPreferenceScreen();
				int prefCount = root.getPreferenceCount();
				// The initial capacity is the number of top-level entries, the categories, and not
				// the number of items.
				List<ConfigItem> configItems = new ArrayList<ConfigItem>(prefCount);
				PreferenceCategory category;
				DSIPreference item;
				for(int i=0;i<prefCount;i++) {
					Preference pref = root.getPreference(i);
					if(pref instanceof ConfigPreferenceCategory) {
						category = (ConfigPreferenceCategory)pref;
						for(int j=0;j<category.getPreferenceCount();j++) {
							item = (DSIPreference)category.getPreference(j);
							configItems.add(item.getModel());
						}
					}
				}
				
				configModelsLoader.saveUserOverrides(configItems, AppMain.appRepository.getCurrentUser().getOrganizationalUnit(), appId, environment);
				// The flag is cleared only after saveUserOverrides returns; if that call throws,
				// it stays set.
				configDirty=false;
				return null;
			}
			
			
		}.execute();
	}
	
	
	/**
	 * Must run after bindViews, because addDefaultSettingsButton creates the button there.
	 */
	private void bindResetButton() {
		defaultSettingsButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showConfirmationDialog();
			}
		});
	}
	
	/**
	 * Method to bind the views and apply their texts
	 * @param view Parent View in which views have to be searched
	 */
	private void bindViews(final View view ) {
		appNameView = (TextView) view.findViewById(R.id.appNameText);
		appSelectedView = (TextView) view.findViewById(R.id.appSelected);
		appSelectedView.setText(Messages.getString("AppSelected"));
		// PreferenceFragment needs a custom layout to contain a ListView with the id
		// android.R.id.list.
		listView = (ListView) view.findViewById(android.R.id.list);	
		listView.setDividerHeight(4);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		// The empty view is visible while no preferences have been added, which includes the whole
		// time the load is running.
		listView.setEmptyView(view.findViewById(R.id.empty_config_items));
		iconView = (ImageView) view.findViewById(R.id.appIcon);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.configItem_loading_progress);
		// The icon is looked up in the repository base directory, through a weakly held image
		// cache, by the name that resolveIconPath returns.
		BitmapResolver iconResolver = new BitmapResolver(
				new WeakImageCache<>());
		iconResolver.addSource(new DirectoryBitmapSource(new PathProvider()
				.buildBasePath(StorageLocation.REPOSITORY)));
		iconView.setImageBitmap(iconResolver.getCached(resolveIconPath(iconName)));
		appNameView.setText(description);
		// The footer is added last, after the list has been found.
		addDefaultSettingsButton();
	}
	
	/**
	 * Resolves the icon name, falling back to the client's repository file
	 * or the default icon when none is given
	 * @param iconName icon name from the arguments
	 * @return the icon name to load
	 */
	private String resolveIconPath(String iconName) {
		// The repository entry is looked up even when an icon name is given. A given name always
		// wins, and only an empty one falls back to the entry's file name and then to
		// "__default__".
		String clientId = RepositoryFile.stripWrapper(AppMain.appRepository.clientId);
		RepositoryFile repositoryFile = AppMain.appRepository.getRepositoryList().getEntry(
				clientId);
		if (StringUtils.isEmpty(iconName)) {
		
			if (repositoryFile != null) {
				iconName = repositoryFile.getFileName();
			} else {
				iconName = "__default__";
			}
		}
		return iconName;
	}
	
	/**
	 * Deletes the overrides for this app, environment and organizational unit in the background.
	 * It then reloads on the UI thread, and the reload replaces the whole screen.
	 */
	public void resetSettings() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				
				configModelsLoader.deleteUserOverrides(appId, environment, AppMain.appRepository
						.getCurrentUser().getOrganizationalUnit());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void v) {
				loadPreferences();
			}
		}.execute();
	}
	
	

	/**
	 * Confirmation dialog with positive and negative buttons. The listener must be set before
	 * show, because onCreateView attaches it to both buttons.
	 */
	public static class ConfirmationDialogFragment extends DialogFragment {
		
		View.OnClickListener clickListener =null;
		
		public ConfirmationDialogFragment() {
			super();
		}
		
		public void setClickListener(View.OnClickListener listener) {
			this.clickListener = listener;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			 final Dialog dialog = super.onCreateDialog(savedInstanceState);
	            // The no-title feature has to be requested before the dialog gets content, which
	            // is why it happens here rather than in onCreateView.
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            return dialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			
			setStyle(android.R.style.Holo_Light_ButtonBar_AlertDialog,
					android.R.style.Widget_Holo_Light);
			// Non-cancelable, so the dialog closes only through one of its two buttons.
			setCancelable(false);
			View view = inflater.inflate(
					R.layout.appconfig_confirmation_dialog_layout, container,
					false);
			view.findViewById(R.id.conf_btn_negative).setOnClickListener(
					clickListener);
			view.findViewById(R.id.conf_btn_positive).setOnClickListener(
					clickListener);
			return view;
		}
		
	}
	
	/**
	 * Error dialog whose message comes from the "ErrorMessage" argument, with the program name as
	 * its title.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		String errorMessage;
		public ErrorDialogFragment() {
			super();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Arguments are only set after construction, so they are read here
			Bundle args = getArguments();
			// Without arguments the message stays null and the dialog shows only its title and OK
			// button.
			if(args != null) {
				errorMessage = args.getString("ErrorMessage");
			}
			AlertDialog.Builder builder = ProgressDialogHelper.createDialogBuilder(getContext());
			builder.setMessage(errorMessage);
			builder.setTitle(Messages.getString(0, "ProgramName"));
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				/**
				 * Dismisses the dialog when its button is pressed.
				 */
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ErrorDialogFragment.this.getDialog().dismiss();
				}
			});
			return builder.create();
		}
	}
	
	
}
