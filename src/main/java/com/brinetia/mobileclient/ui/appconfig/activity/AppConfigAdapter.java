package com.brinetia.mobileclient.ui.appconfig.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.net.paths.PathProvider;
import app.engine.AppInfo;
import app.cache.list.StorageLocation;
import app.cache.list.RepositoryFile;
import app.util.StringUtils;
import app.image.source.BitmapResolver;
import app.image.source.WeakImageCache;
import app.image.source.FileBitmapSource;
import app.image.source.DirectoryBitmapSource;
import app.image.source.ResourceBitmapSource;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

import java.util.List;

/**
 * The list adapter for app configuration. Row 0 is a heading, and every other row shows one app.
 * It expects apps to already hold a placeholder at index 0.
 */
public class AppConfigAdapter extends BaseAdapter
{
	// Local reference to the list of apps so we can build headers, the application context and
	// the flag that indicates if this is a restricted user.
	private List<AppInfo> apps ;
	private Context context = null ;
	private boolean includeVersion = false ;
	private BitmapResolver imageLoader = null ;
	private RepositoryFile defaultIcon ;
	
	/***
	 * Constructor used to set the list of apps, the context and a flag to indicate if this is
	 * a restricted user or not.
	 * 
	 * @param apps
	 * 		The list of apps that have config headers
	 * 
	 * @param context
	 * 		The application context used to load any images for the app list.
	 * 
	 * @param includeVersion
	 * 		Indicates if the version needs to be included in the list of apps
	 */
	public AppConfigAdapter(List<AppInfo> apps, Context context, boolean includeVersion)
	{
		this.apps = apps ;
		this.context = context ;
		this.includeVersion = includeVersion ;
		// loadDefaultIcon must run first, because setupImageLoader reads defaultIcon.
		loadDefaultIcon() ;
		setupImageLoader() ;
	}

	/***
	 * This method is used to return the app name and version number that should
	 * be used for the app.
	 * 
	 * @param app
	 * 		The app to return the name for
	 * 
	 * @return
	 * 		return the text to be used for display the app name
	 */
	private String appName(AppInfo app)
	{
		String name = app.getDisplayName() ;
		
		if(includeVersion)
		{
			StringBuilder builder = new StringBuilder(app.getDisplayName()) ;
			if(!StringUtils.isEmpty(name))
				builder.append(" ") ;
			name = builder.append(app.getBrand()).toString() ;
		}
		return name ; 
	}
	
	/***
	 * This method is used to load the default icon for the app
	 */
	private void loadDefaultIcon()
	{
		String defaultIconName = AppMain.appRepository.getConfigProfileCache().getCacheFile().getTheme() ;
		// defaultIcon can end up null; resolveIconName and setupImageLoader both check for that.
		defaultIconName = RepositoryFile.stripWrapper(defaultIconName) ;
		defaultIcon = AppMain.appRepository.getRepositoryList().getEntry(defaultIconName) ;
	}
	
	/***
	 * Returns the number of rows, including the heading row at the start of the list
	 */
	@Override
	public int getCount()
	{
		// The count includes the heading row, so three apps give four rows.
		return apps.size() ;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int i)
	{
		return apps.get(i) ;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int i)
	{
		// Every row reports id 0.
		return 0 ;
	}
	
	/***
	 * This method will create the heading view for the first row and an app name row otherwise
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = null ;
		if(position == 0)
		{
			// convertView is ignored, so each call inflates a new view. This keeps heading rows
			// and app rows from being reused as each other.
			rowView = LayoutInflater.from(context).inflate(R.layout.appconfig_activity_layout, parent, false) ;
		}
		else
		{
			rowView = LayoutInflater.from(context).inflate(R.layout.app_menu_item, parent, false) ;
			// The position indexes apps directly because the placeholder fills index 0.
			AppInfo app = apps.get(position) ;
			
			TextView tv = (TextView)rowView.findViewById(R.id.appNameText) ;
			if(tv != null)
				tv.setText(appName(app)) ;
			
			ImageView img = (ImageView)rowView.findViewById(R.id.appIcon) ;
			if(img != null)
				img.setImageBitmap(imageLoader.getCached(resolveIconName(app.config))) ;
		}
		
		return rowView ;
	}
	
	private String resolveIconName(RepositoryFile iconFile)
	{
		String wantedIcon = null ;
		
		// Fallback order: the app's own config file, then the session app's default icon, then the
		// fixed name "__default__".
		if(iconFile == null)
		{
			if(defaultIcon != null)
				wantedIcon = defaultIcon.getFileName() ;
			else
				wantedIcon = "__default__" ;
		}
		else
			wantedIcon = iconFile.getFileName() ;
		
		return wantedIcon ;
	}
	
	/***
	 * This method will setup the image loader with the repository and resource sources
	 */
	private void setupImageLoader()
	{
		imageLoader = new BitmapResolver(new WeakImageCache<>()) ;
		imageLoader.addSource(new DirectoryBitmapSource(new PathProvider().buildBasePath(StorageLocation.REPOSITORY))) ;
		// With no default icon, this source points at the bare repository base path.
		imageLoader.addSource(new FileBitmapSource(new PathProvider().buildBasePath(StorageLocation.REPOSITORY) + (defaultIcon == null ? "" : defaultIcon.getFileName())));
		imageLoader.addSource(new ResourceBitmapSource(R.drawable.dsilogo, context.getResources())) ;                
	}
}
