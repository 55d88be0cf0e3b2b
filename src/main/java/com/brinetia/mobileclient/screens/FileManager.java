/*
 * Browses the files of one directory tree so the user can either delete a file or, when the
 * boolean extra isFromSendFile is set, pick one and return its path. onCreate chooses the start
 * directory, which also becomes the home directory and the root shown in the path label. The back
 * button, the home button and taps on folders change currentDir and then call refreshList, which
 * lists that directory again through the extension filter. The adapter draws rows from fileArray
 * while the tap handler reads fileList, so both must come from the same listing, as refreshList
 * ensures.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.action.ActionType;
import app.marker.Marker;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileManager extends MCActivity implements Marker
{
	TextView pathText;
	AppCompatImageView backButton, homeButton;

	/**
	 * fileList holds fileArray's entries in the same order; the adapter counts and draws from
	 * fileArray and the tap handler indexes fileList, so one must not be replaced without the
	 * other.
	 */
	List<File> fileList;
	File[] fileArray;
	FileListAdapter adapter;
	ListView listView;
	File currentDir;
	/**
	 * rootPath holds the absolute start directory; refreshList swaps that prefix for the home
	 * label when it shows currentPath.
	 */
	String currentPath = new String(), rootPath;
	File homeDir;
	/**
	 * Semicolon-separated extensions from the filter extra; empty means no filtering.
	 */
	private String filterExtensions =  "";
	private boolean pickMode = false;

	Context context;

	/**
	 * Returns null when no extensions are set, which makes listFiles return every entry. Otherwise
	 * the filter keeps every directory, so folders can still be opened, and any file whose
	 * lower-cased name ends with one of the extensions once spaces are removed from it. Example:
	 * "csv; txt" gives "csv" and "txt", so Data.TXT passes as data.txt. The test is a plain
	 * suffix, so an entry without a dot also matches names that merely end in those letters.
	 */
	private FilenameFilter createFilter()
	{
		if (StringUtils.isEmpty(filterExtensions))
		{
			return null;
		}

		String[] extArray = filterExtensions.split(";");

		return new FilenameFilter()
		{
			@Override
			public boolean accept(File file, String fileName)
			{
				boolean accept = false;
				String fileNameLowerCase = fileName;
				for (String ext : extArray)
				{
					if (ext.contains(" "))
					{
						ext = ext.replace(" ", "");
					}
					fileNameLowerCase = fileNameLowerCase.toLowerCase(Locale.US);
					accept = new File(file, fileName).isDirectory() || fileNameLowerCase.endsWith(ext);

					if (accept)
					{
						break;
					}
				}

				return accept;
			}
		};
	}

	/**
	 * Must follow every change of currentDir: it rebuilds the path label, lists the directory
	 * again, sorts in pick mode and tells the adapter. Example: with rootPath /data/root and
	 * currentDir /data/root/logs, the label reads the home label followed by /logs.
	 */
	private void refreshList()
	{
		currentPath = currentDir.getAbsolutePath().replace(rootPath, getString(R.string.fileman_home));
		pathText.setText(currentPath);

		fileArray = this.currentDir.listFiles(createFilter());
		if (pickMode && fileArray != null && fileArray.length != 0)
		{
			fileArray = sortFiles(fileArray); // in case of picking a file we
												// are going to sort the list
												// first
		}

		// A null listing, as when the directory can't be read, becomes an empty list; getCount
		// also treats a null fileArray as zero rows.
		fileList = fileArray == null ? new ArrayList<File>() : Arrays.<File> asList(fileArray);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		if ( pickMode )
		{
			// when back was pressed while picking a file, we
			// need to set negative result
			
			this.setResult(Activity.RESULT_CANCELED);
		}
		
		this.finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);
		FileStorage.ensureDirectories();
		fileList = new ArrayList<File>();
		backButton = findViewById(R.id.filemanager_image_back);
		homeButton = findViewById(R.id.filemanager_image_home);

		// get parameters

		Intent intent = getIntent();

		// intent parameter with extensions, divided by semicolon
		filterExtensions = intent.getStringExtra("filter");
		// True when the caller expects a picked file's path back instead of the delete prompt.
		pickMode = intent.getBooleanExtra("isFromSendFile", false);

		pathText = findViewById(R.id.filemanager_folder_path);
		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// homeDir is the highest level allowed, so moving up stops there and this button
				// never leaves the starting tree.
				if (currentDir.equals(homeDir))
					Toast.makeText(context, "Cannot move up", Toast.LENGTH_SHORT).show();
				else
				{
					currentDir = currentDir.getParentFile();
					refreshList();
				}
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (currentDir.equals(homeDir))
				{
					Toast.makeText(context, "You are already at Home directory", Toast.LENGTH_SHORT).show();
				}
				else
				{
					currentDir = homeDir;
					refreshList();
				}
			}
		});

		// The click handlers above read context only when tapped, after this assignment has run.
		context = this;

		adapter = new FileListAdapter(this, android.R.layout.simple_spinner_item, fileList);

		// Internal app storage is the default; when the config does not ask for in-memory storage,
		// the external path is used instead. Pick mode ignores both and starts at the external
		// directory.
		String path = AppMain.context.getFilesDir().getAbsolutePath();
		
		if (!AppMain.appRepository.configStore.getInMemStorage())
		{
			path = FileStorage.getExternalPath();
		}
		
		if (pickMode)
		{
			currentDir = FileStorage.getExternalDir(); // start here in 'pick
														// file' mode
		}
		else
		{
			String joinedPath = StringUtils.joinPath(path, FileStorage.rootFolder);
			currentDir = new File(joinedPath);
		}

		// The start directory serves both as the prefix replaced in the path label and as the home
		// that stops the back button.
		rootPath = currentDir.getAbsolutePath();

		homeDir = currentDir;

		fileArray = currentDir.listFiles(createFilter());
		if (pickMode && fileArray != null && fileArray.length != 0)
		{
			fileArray = sortFiles(fileArray); // in case of picking a file we are
												// going to sort the list first
		}

		listView = findViewById(R.id.filemanager_folderlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		refreshList();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.doThisOnResume();
	}

	@Override
	public void onUserInteraction()
	{
		AppMain.inactivityMonitor.recordActivity();
		super.onUserInteraction();
	}

	/**
	 * Row Holder for files
	 *
	 */
	static class FileRowHolder
	{
		public TextView nameText, sizeText;
		public ImageView icon;
	}

	/**
	 * Draws rows straight from the outer fileArray; the resource and list passed to the
	 * constructor are not kept.
	 */
	class FileListAdapter extends BaseAdapter
	{
		Context context;
		FileRowHolder holder;

		public FileListAdapter(Context context, int resource,
				List<File> objects)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			if (fileArray == null)
				return 0;
			return fileArray.length;
		}

		@Override
		public Object getItem(int position)
		{
			if (fileArray == null)
				return null;
			return fileArray[position];
		}

		@Override
		public long getItemId(int id)
		{
			return id;
		}

		/**
		 * Reuses a recycled row through its tagged holder, or inflates one and tags it. Files show
		 * their size in whole kilobytes by integer division, so 1500 bytes shows 1 KB and 500
		 * bytes shows 0 KB; folders hide the size and get the folder icon.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				holder = new FileRowHolder();
				LayoutInflater mInflater = getLayoutInflater();
				view = mInflater.inflate(R.layout.filerows, null, true);

				holder.nameText = view
						.findViewById(R.id.textViewFileManagerFileName);
				holder.sizeText = view
						.findViewById(R.id.textViewFileManagerFileSize);
				holder.icon = view
						.findViewById(R.id.imageViewFileManagerFolderIcon);
				view.setTag(holder);
			}
			else
			{
				holder = (FileRowHolder) view.getTag();
			}

			holder.nameText.setText(fileArray[position].getName());
			long fSize = fileArray[position].length();
			if (fSize != 0)
				fSize = fSize / 1024;
			if (!fileArray[position].isDirectory())
			{
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.sizeText.setText(String.valueOf(fSize) + " KB ");
				holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
						R.drawable.insert_drive_file));
			}
			else
			{
				holder.sizeText.setVisibility(View.GONE);
				holder.icon.setImageDrawable(ContextCompat.getDrawable(context,
						R.drawable.folder_icon));
			}
			
			return view;
		}
	}

	/**
	 * Tapping a folder moves into it. Tapping a file returns its absolute path in the path extra
	 * with result code ActionType.BrowseFile.getCode() in pick mode; otherwise the user is asked
	 * before the file is deleted.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		public void onItemClick(AdapterView<?> parent, View v,
				final int position, long id)
		{
			final File file = fileList.get(position);
			if (file.isDirectory())
			{
				currentDir = file;
				refreshList();
			}
			else
			{
				// a file (not a folder) was tapped
				
				if ( pickMode )
				{
					Intent result = new Intent();
					result.putExtra("path", file.getAbsolutePath());
					setResult(ActionType.BrowseFile.getCode(), result);
					finish();
				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle("Delete Selected File?");
					alert.setCancelable(true)
							.setPositiveButton(Messages.getIndexedText(0, "Yes"),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int idButton)
										{
											try
											{
												// If delete returns false nothing is shown and the
												// list stays as it is; only a successful delete
												// refreshes it.
												if (file.delete())
												{
													Toast.makeText(context,
															"file deleted",
															Toast.LENGTH_SHORT)
															.show();
													refreshList();
												}
											}
											catch (Exception e)
											{
												Toast.makeText(context,
														"exception, file not deleted",
														Toast.LENGTH_SHORT)
														.show();
											}
											dialog.cancel();
										}
									})
							.setNegativeButton(Messages.getIndexedText(0, "No"),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int idButton)
										{
											dialog.cancel();
										}
									});
					AlertDialog ad = alert.create();
					ad.show();
				}
			}
		}
	};

	/**
	 * Returns the directories first, then the files, each group sorted.
	 */
	public File[] sortFiles(File[] fileArray)
	{
		File[] resultArray;
		ArrayList<File> directories = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();

		for ( int i = 0, j = fileArray.length; i < j; i++ )
		{
			File file = fileArray[i];
			if ( file.isDirectory() )
			{
				directories.add(file);
			}
			else
			{
				files.add(file);
			}
		}

		// Each group is ordered by File's natural ordering of abstract pathnames, and the files
		// are then appended after the folders.
		Collections.sort(directories);
		Collections.sort(files);
		directories.addAll(files);
		// toArray writes into the array from File.listRoots() when it has room for every element;
		// otherwise it allocates a new File array of exactly the list's size.
		resultArray = directories.toArray(File.listRoots());

		return resultArray;
	}
}
