package com.brinetia.mobileclient.ui.appconfig.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.paths.PathProvider;
import app.engine.AppInfo;
import app.util.Services;
import app.util.StringUtils;
import app.cache.list.StorageLocation;
import app.cache.list.RepositoryFile;
import app.login.UserRole;
import app.image.source.BitmapResolver;
import app.image.source.WeakImageCache;
import app.image.source.FileBitmapSource;
import app.image.source.DirectoryBitmapSource;
import app.image.source.ResourceBitmapSource;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.applist.AppMenuItemStyle;
import com.brinetia.mobileclient.appmain.applist.AppListStyleBuilder;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.appconfig.fragment.BaseConfigFragment;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIColorPickerPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIDropdownPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIFontSelectorPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISliderPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISwitchPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;

import java.util.ArrayList;
import java.util.List;

/***
 * This activity is used to display the app list to allow the user to select an app to configure
 * and displays the main page of the preferences once an app has been selected.
 * 
 */
@SuppressWarnings("deprecation")
public class AppConfigActivity extends PreferenceActivity
{
	// Local references to the list of apps and the adapter used to display them
	List<AppInfo> apps = new ArrayList<AppInfo>() ;
	AppConfigAdapter adapter = null ;
	public static boolean finishOnHome = true ;
	private List<String> validFragments = new ArrayList<String>();
	private boolean isDialog = false ;
	
	/***
	 * This method is called to load the list of apps for configuration from the app repository.
	 */
	private void loadApps()
	{
		apps = new ArrayList<AppInfo>(java.util.Arrays.asList(AppMain.appRepository.getAppListCache().getApps())) ;
	}
	
	/***
	 * This method is called to setup the title header bar so it has the current app's icon and the configuration title.
	 */
	private void setupActionBar()
	{   	
		ActionBar bar = getActionBar() ;
		if(bar != null)
		{
			// The title bar uses the style of the current session app, not of any app in the list.
			AppMenuItemStyle menuStyle = new AppListStyleBuilder().buildMenuStyle(AppMain.appRepository.getConfigProfileCache().getCacheFile(), AppMain.appRepository.getRepositoryList()) ;		
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT) ;
			LayoutInflater inflater = LayoutInflater.from(this) ;
	    
			View customNav = inflater.inflate(R.layout.app_title_bar, null) ;
	    
			BitmapResolver imageLoader = new BitmapResolver(new WeakImageCache<>()) ;
			imageLoader.addSource(new DirectoryBitmapSource(new PathProvider().buildBasePath(StorageLocation.REPOSITORY))) ;
			imageLoader.addSource(new FileBitmapSource(new PathProvider().buildBasePath(StorageLocation.REPOSITORY) + (menuStyle.getIcon() == null ? "" : menuStyle.getIcon().getFileName())));
			imageLoader.addSource(new ResourceBitmapSource(R.drawable.dsilogo, getResources())) ; 
		
			ImageView img = (ImageView)customNav.findViewById(R.id.icon) ;
			
			RepositoryFile repoImg = menuStyle.getIcon() ;
			if(repoImg != null)
			{
				// An icon file named exactly "DEFAULT." leaves the image the layout already sets.
				if(!repoImg.getFileName().equals("DEFAULT."))
				{
					Bitmap b = imageLoader.getCached(repoImg.getFileName()) ;
					// If the icon cannot be loaded from any source, it is hidden rather than shown
					// blank.
					if(b != null)
						img.setImageBitmap(b) ;
					else
						img.setVisibility(View.GONE) ;
				}
			}
			else
			{
				// With no icon file, an empty icon name hides the image; any other name shows the
				// bundled main logo.
				if(StringUtils.isEmpty(menuStyle.getName()))
					img.setVisibility(View.GONE) ;
				else
					img.setImageResource(R.drawable.dsimainlogo) ;
			}
	    
			ImageView menuIcon = (ImageView)customNav.findViewById(R.id.ic_menu) ;
			menuIcon.setVisibility(View.GONE) ;
			customNav.findViewById(R.id.app_menu_refresh).setVisibility(View.GONE) ;
	    
			TextView menuTextView = ((TextView)customNav.findViewById(R.id.app_menu_title)) ;
			menuTextView.setText("App Configuration") ;
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) ;
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL ;
			customNav.setLayoutParams(params) ;
	    	menuTextView.setGravity(Gravity.CENTER_VERTICAL) ;
			customNav.findViewById(R.id.app_menu_header).setBackgroundColor(menuStyle.getBackgroundColor()) ;
			customNav.findViewById(R.id.app_menu_title_bg).setBackgroundColor(menuStyle.getBackgroundColor()) ;
			customNav.findViewById(R.id.divider).setBackgroundColor(menuStyle.getBackgroundColor()) ;    
			bar.setCustomView(customNav, layoutParams) ;
			bar.setBackgroundDrawable(new ColorDrawable(menuStyle.getBackgroundColor())) ;
			// A transparent logo keeps the default logo from appearing beside the custom view.
			bar.setLogo(android.R.color.transparent) ;
			bar.setDisplayShowCustomEnabled(true) ;
			bar.setDisplayHomeAsUpEnabled(true) ;
		}
	}
	
	/***
	 * This method is used to determine if this users role is restricted or not.
	 * @return
	 * 		return true if this user is restricted. false otherwise
	 */
	private boolean isRestrictedUser()
	{
		// Every role other than MobileClientUser counts as restricted.
		return AppMain.appRepository.getCurrentUser().licenseMode != UserRole.MobileClientUser ;
	}
	
	public boolean isDialog()
	{
		return isDialog ;
	}
	/***
	 * Override to only accept the main config fragment and direct subclasses of the base
	 * config fragment as valid fragments.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		boolean valid = false ;
		try
		{
			if(!validFragments.contains(fragmentName))
			{
				// Only the main fragment or a direct subclass of BaseConfigFragment is
				// accepted. A subclass of a subclass fails the getSuperclass check. Accepted names
				// are cached, and an unknown class name returns false.
				if(AppConfigMainFragment.class.getName().equals(fragmentName) || Class.forName(fragmentName).getSuperclass() == BaseConfigFragment.class)
				{
					validFragments.add(fragmentName) ;
					valid = true ;
				}
			}
			else
			{
				valid = true ;
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace() ;
		}

		return valid ;
	}
	
	/***
	 * This method is called to handle the click on the menu icon. It finishes the activity.
	 */
	public void menuIconClicked(@SuppressWarnings("unused") View view)
	{
		finish() ;
	}
	
    /***
     * This method is used to load the headers with the list of apps and then setup the header
     * to have the app name and version number.
     */
	@Override
	public void onBuildHeaders(List<Header> target)
	{
		// Clear any existing headers before rebuilding them
		if(target.size() > 0)
			target.clear() ;
		
		// Add a header for each app
		boolean showVersion = isRestrictedUser() ;
		for(AppInfo app: apps)
		{
			Header header = new Header() ;
			Bundle args = new Bundle() ;
			header.title = headerTitle(app, showVersion) ;
			// This name must pass isValidFragment. AppConfigMainFragment is always accepted.
			header.fragment = "com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment" ;
			args.putString("APP_ID", app.getId()) ;
			args.putString("APP_ENVIRONMENT", app.getProduct()) ;
			args.putString("APP_PROMO_LEVEL", app.getRegion()) ;
			args.putString("APP_VERSION", app.getBrand()) ;
			
			RepositoryFile file = app.config ;
			// An app without a config file sends an empty icon name rather than null.
			args.putString("APP_ICON", file == null ? "" : file.getFileName()) ;
			args.putBoolean("APP_STATLE", app.isEnabled()) ;
			args.putString("APP_FILE_NAME", app.getPackage()) ;
			args.putString("APP_DESCRIPTION", app.getDisplayName()) ;
			args.putString("APP_CONFIG_VERSION", app.getPromo()) ;
			header.fragmentArguments = args ;
			target.add(header) ;
		}

		// Reserve the first row for the list heading
		if(!target.isEmpty())
		{
			// The placeholder row goes into both apps and target at index 0 so positions stay
			// aligned between the adapter and the headers. An empty list gets no placeholder, so
			// it stays empty.
			AppInfo placeholder = new AppInfo(null, null, null, null) ;
			apps.add(0, placeholder) ;
			target.add(0, new Header()) ;
		}
	}
	
	/***
	 * The entry point for this activity. The title bar is set up and the apps are loaded before
	 * the headers are built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// The title bar and the app list are set up before super.onCreate, because
		// PreferenceActivity.onCreate calls onBuildHeaders, which reads apps. If loadApps ran
		// after it, the list would have no headers.
		isDialog = getIntent().getBooleanExtra("IS_DIALOG", false) ;
		setupActionBar() ;
		loadApps() ;
		super.onCreate(savedInstanceState) ;
		// Check if there are no apps to config and if so show the appropriate message
		if(!hasHeaders() && !isDialog)
		{			
			// Update the content and title to the appconfig layout since no apps are to be displayed
			setContentView(R.layout.appconfig_activity_layout) ;
			TextView tv = (TextView)findViewById(R.id.appconfig_activity_heading) ;
			tv.setText(R.string.no_apps_for_config) ;
		}
		else
		{
			// The adapter gets the same list that onBuildHeaders prefixed with a placeholder, so
			// adapter position 0 is the heading and position n is header n.
			adapter = new AppConfigAdapter(apps, this, isRestrictedUser()) ;
			getListView().setAdapter(adapter);
		}
	}
	
	/***
	 * This method is used to handle the selection of the home button to finish the activity 
	 * and return to the app list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId() ;
	    if (id == android.R.id.home)
	    {
	    	Fragment frag = getFragmentManager().findFragmentById(R.id.container) ;
	    	// The visible fragment gets the first chance to handle home, for example to step back
	    	// inside the configuration.
	    	if(frag != null && frag.onOptionsItemSelected(item))
	    		return true ;
	    		
	    	// finishOnHome is static, so its value is shared by every instance of this activity.
	    	// When it is false, home is reported as unhandled.
	    	if(finishOnHome)
	    		finish() ;
	    	else
	    		return false ;
	        
	        return true ;
	    }
	    else
	    {
	        return super.onOptionsItemSelected(item) ;
	    }
	 }
	
	/***
	 * Multipane method override to ensure this is always single pane
	 */
	@Override
	public boolean onIsMultiPane()
	{
		// Single pane always, so headers and fragments never show side by side.
		return false ;
	}
	
	/***
	 * This method is called when a preference has been selected and calls onPreferenceStartFragment on the superclass.
	 * The arguments need to be set before that call. The arguments include the name of the preference key and
	 * the title of the preference dialog
	 */
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref)
	{
		Services.fileOptions.logError(2, "This is AppConfigActivity....Preference clicked " + pref.getKey(), null) ;
		Bundle args = new Bundle() ;
		
		if(pref instanceof DSISliderPreference)
		{
			DSISliderPreference p = (DSISliderPreference)pref ;
			// The slider's current value must be a decimal integer string, or parseInt throws
			// NumberFormatException.
			args.putInt("CURRENT_VALUE", Integer.parseInt(p.getCurrentValue())) ;
			args.putInt("MAX_VALUE", p.getMaximum()) ;
			args.putInt("MIN_VALUE", p.getMinimum()) ;
			args.putInt("INCREMENT_VALUE", p.getStep()) ;
		}
		else if(pref instanceof DSIDropdownPreference)
		{
			DSIDropdownPreference p = (DSIDropdownPreference)pref ;
			args.putSerializable("OPTIONS_TO_DISPLAY", p.getOptions()) ;
			args.putString("CURRENT_VALUE", p.getCurrentValue()) ;
		}
		else if(pref instanceof DSITextPreference)
		{
			DSITextPreference p = (DSITextPreference)pref ;
			args.putString("CURRENT_VALUE", p.getCurrentValue()) ;
		}
		else if(pref instanceof DSIFontSelectorPreference)
		{
			DSIFontSelectorPreference p = (DSIFontSelectorPreference)pref ;
			args.putString("CURRENT_VALUE", p.getCurrentValue()) ;
		}
		else if(pref instanceof DSISwitchPreference)
		{
			DSISwitchPreference p = (DSISwitchPreference)pref ;
			args.putBoolean("SWITCH_STATE", p.isChecked()) ;
			args.putString("SWITCH_OFF_TEXT", p.getOffValue()) ;
			args.putString("SWITCH_ON_TEXT",  p.getOnValue()) ;
		}
		else if(pref instanceof DSIColorPickerPreference)
		{
			DSIColorPickerPreference p = (DSIColorPickerPreference)pref ;
			args.putString("INITIAL_COLOR", p.getCurrentValue()) ;
		}

		// Every preference that reaches here must be a DSIPreference, or this cast throws
		// ClassCastException.
		DSIPreference p = (DSIPreference)pref ;
		
		args.putString("DETAIL_TITLE", p.getDisplayText()) ;
		args.putString("SELECTED_PREF", pref.getKey()) ;
		args.putString("HELP_TEXT", p.getRawValue()) ;
		// The arguments are merged into the preference's extras because super passes those extras
		// to the detail fragment. Keys set here overwrite earlier ones of the same name.
		pref.getExtras().putAll(args) ;
		return super.onPreferenceStartFragment(caller, pref);
	}
	
    /***
     * This method is used to return the app name and version number that should
     * be used for the app.
     * 
     * @param app
     * 		The app to return the name for
     * 
     * @param showVersion
     * 		Indicates if the version is appended to the name
     * 
     * @return
     * 		return the text to be used for display the app name
     */
    private String headerTitle(AppInfo app, boolean showVersion)
    {
    	String name = app.getDisplayName() ;
    	
    	if(showVersion)
    	{
    		// Example: name "Orders" and brand "2.1" give "Orders 2.1". An empty name gives "2.1"
    		// with no leading space.
    		StringBuilder builder = new StringBuilder(app.getDisplayName()) ;
    		if(!StringUtils.isEmpty(name))
    			builder.append(" ") ;
    		name = builder.append(app.getBrand()).toString() ;
    	}
    	
    	return name ;
    }
}
