package com.obsavio.android.cache;

import android.graphics.Bitmap;

import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * This is a singleton class used to manage cache resources locally.  This class stores them persistantly (purging them by their last 'touched' date)
 * as well as internally (by storing them as byte arrays and then maintaining the map in memory for a convient object brokering).
 *
 */
public class CacheManager
{
	private final HashMap<String, CacheElement> elements = new HashMap<String, CacheElement>();
	private long purgeDuration;

	private static CacheManager instance = null;

	private CacheManager()
	{
		ApplicationContext context = ApplicationContext.getInstance();

		String durationSetting = context.getProperty("urlcachepurgeduration");

		// Stays 0 if the property is missing or not a whole number. Then nearly every file on disk
		// counts as expired and is deleted at startup.
		purgeDuration = 0;
		try
		{
			// The property is in seconds: "300" gives 300000 ms.
			Long seconds = Long.valueOf(durationSetting);
			// adjust times by 1000x.
			purgeDuration = seconds * 1000;

			Logger2.info("CacheManager", "Purging disk cache older than " + durationSetting + " s old.");
		}
		catch (NumberFormatException e)
		{
			Logger2.warn(
					"CacheManager",
					"Invalid value specified for 'urlcachepurgeduration' in the Examplesoft configuration file: "
							+ durationSetting,
					e);
		}

		// Runs once, on the first getInstance(). Unexpired files are loaded into memory and
		// expired ones deleted.
		purgeOldFiles();
	}

	private void loadFile(File file) throws FileNotFoundException
	{
		if (!file.exists())
		{
			throw new FileNotFoundException(file.getAbsolutePath());
		}

		// Files without the ".cache" suffix are left on disk untouched.
		if (!file.getName().endsWith(".cache"))
		{
			Logger2.debug("CacheManager", "Ignoring file " + file.getName());
			return;
		}

		// Elements read from disk expire by the purge duration, not by the age they were stored
		// with.
		CacheElement element = new CacheElement(file, purgeDuration);

		if (!element.isExpired())
		{
			Logger2.debug("CacheManager", "Loading cache from disk: " + element.getName());
			try
			{
				element.load();
				store(element);
			}
			catch (IOException e)
			{
				Logger2.warn("CacheManager", "Error loading cache file: "
						+ element.getName()
						+ ".  "
						+ e.getMessage(), e);
			}
		}
		else
		{
			Logger2.debug(
					"CacheManager",
					"Eww, old cache: " + element.getName() + ".  I'm'a delete it, okay?");
			element.delete();
		}
	}

	/**
	 * This method scans the file cache, loading the valid elements and deleting the 'expired' ones.
	 */
	private void purgeOldFiles()
	{
		File dir = FileUtils.getInstance().getCacheDirectory();
		File[] files = dir.listFiles();
		for (File file : files)
		{
			try
			{
				loadFile(file);
			}
			catch (FileNotFoundException e)
			{
				Logger2.error(
						"CacheManager",
						"Tried to load a file from disk that didn't exist ("
								+ file.getAbsolutePath()
								+ ").  This shouldn't happen.");
			}
		}
	}

	private synchronized CacheElement getElement(String url)
	{
		// Entries are keyed by cache file name, so URLs that map to the same file share one
		// element.
		return elements.get(FileUtils.getInstance().getCacheFile(url).getName());
	}

	public String getBitmapString(String url)
	{
		if (!isCached(url))
		{
			return null;
		}
		Logger2.debug("CacheManager", "Getting url bitmap cache from memory: " + url);

		// Reads through FileUtils with the URL rather than through the in-memory element.
		return FileUtils.getInstance().readString(url);
	}

	public InputStream getStream(String url)
	{
		if (!isCached(url))
		{
			return null;
		}

		Logger2.debug("CacheManager", "Getting url i.s. cache from memory: " + url);

		return getElement(url).openStream();
	}

	public String getString(String url)
	{
		if (!isCached(url))
		{
			return null;
		}

		Logger2.debug("CacheManager", "Fetching url cache from memory: " + url);

		return getElement(url).getText();
	}

	/**
	 * This check can load a file from disk into the map as a side effect. A null URL is never
	 * cached.
	 */
	public synchronized boolean isCached(String url)
	{
		if (url == null)
		{
			return false;
		}
		// get the file reference
		File file = FileUtils.getInstance().getCacheFile(url);

		// see if the cache files includes the key
		if (!elements.containsKey(file.getName()))
		{
			// if not, then see if the cache file exists on disk
			if (!file.exists())
			{
				return false;
			}
			// if it does exist on disk, then try to load it (it might be a valid cache - i.e. not expired)
			try
			{
				loadFile(file);
			}
			catch (FileNotFoundException e)
			{
				return false;
			}
		}
		return elements.containsKey(file.getName());
	}

	public synchronized void purge(String url)
	{
		if (isCached(url))
		{
			Logger2.debug("CacheManager", "Purging url from disk: %s.", url);
			CacheElement element = getElement(url);
			// isCached() returned true, so a map entry is normally present; this guards
			// against a missing one.
			if (element != null)
			{
				element.delete();
				elements.remove(element.getName());
			}
		}
	}

	public Bitmap getBitmap(String url)
	{
		if (!isCached(url))
		{
			return null;
		}

		Logger2.debug("CacheManager", "Getting url bitmap cache from memory: " + url);

		return getElement(url).getBitmap();
	}

	/**
	 * Synchronized, so only one instance and one startup disk scan are made.
	 */
	public static synchronized CacheManager getInstance()
	{
		if (instance == null)
		{
			instance = new CacheManager();
		}
		return instance;
	}

	private synchronized void store(CacheElement element)
	{
		Logger2.debug("CacheManager", "Storing element: " + element.getName());
		elements.put(element.getName(), element);
	}

	public synchronized void storeStream(String key, long age, InputStream input) throws IOException
	{
		Logger2.debug("CacheManager", "Storing i.s. for url: " + key);

		// get element
		CacheElement element = new CacheElement(key, age);
		// readStream() closes the input. writeFile() is called directly, so the file is written
		// whatever the age.
		element.readStream(input);
		element.writeFile();

		store(element);
	}

	public synchronized void storeBitmap(String key, long age, Bitmap object)
	{
		if (object == null)
		{
			return;
		}

		Logger2.debug("CacheManager", "Storing object for key: " + key);

		// get element
		CacheElement element = new CacheElement(key, age);

		// PNG is lossless, so the quality value 100 has no effect.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try
		{
			// compress the file into the stream
			object.compress(Bitmap.CompressFormat.PNG, 100, stream);

			// set the data in the element
			element.setData(stream.toByteArray());
		}
		finally
		{
			try
			{
				// close the stream
				stream.close();
			}
			catch (IOException e)
			{
				Logger2.warn(
						"CacheManager",
						e,
						"Couldn't close byte array output stream: %s.  This is probably a programmer error.",
						e.getMessage());
			}
		}

		store(element);
	}

	public void evict(String url)
	{
		if (isCached(url))
		{
			Logger2.debug("CacheManager", "Dumping url from memory: %s.", url);
			CacheElement element = getElement(url);
			if (element != null)
			{
				// Only the in-memory bytes go; the map entry and the file stay. getBitmap()
				// reloads from disk, but getString() and getStream() return null afterwards.
				element.clear();
			}
		}
	}
}
