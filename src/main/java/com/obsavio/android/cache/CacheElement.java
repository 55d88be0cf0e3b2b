package com.obsavio.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obsavio.android.util.FileUtils;
import com.obsavio.android.util.Logger2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This represents a single cache element.  Cache elements are kept in a file on disk.
 * An element expires after the 'max age' property is reached.  If max age is specified as < 0, however, the cache file will never expire.
 *
 */
public class CacheElement
{
	/**
	 * In milliseconds, compared against the time since lastModified. With 60000, an element last
	 * modified 90 s ago is expired. Below 0 it never expires.
	 */
	private final long maxAge;
	private byte[] data;
	private final File file;
	private long lastModified;

	public CacheElement(String url, long maxAge)
	{
		this.maxAge = maxAge;
		this.lastModified = 0;

		// get the file reference
		this.file = FileUtils.getInstance().getCacheFile(url);
		// File.lastModified() gives 0 when the file is absent, so a new element with maxAge >= 0
		// counts as expired until data is read.
		this.lastModified = file.lastModified();
	}

	public CacheElement(File cacheFile, long maxAge)
	{
		this.maxAge = maxAge;
		this.lastModified = cacheFile.lastModified();
		this.file = cacheFile;
	}

	public void clear()
	{
		data = null;
	}

	public Bitmap getBitmap()
	{
		// Local copy, so clear() below cannot null the array that is about to be decoded.
		byte[] data = this.data;
		if (data == null)
		{
			// try loading just in time
			try
			{
				load();
			}
			catch (IOException e)
			{
				Logger2.warn("CacheElement", "Error loading from cache.");
			}
		}

		data = this.data;
		if (data == null)
		{
			return null;
		}

		// large images are not kept in memory
		if (data.length > 200 * 1024)
		{
			// Above 204800 bytes (200 * 1024) the bytes are dropped after this decode. The next
			// call reloads them from disk.
			clear();
		}

		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public String getName()
	{
		return file.getName();
	}

	public InputStream openStream()
	{
		byte[] data = this.data;
		if (data == null)
		{
			return null;
		}
		else
		{
			return new ByteArrayInputStream(data);
		}
	}

	public String getText()
	{
		byte[] data = this.data;
		if (data == null)
		{
			return null;
		}
		else
		{
			return new String(data);
		}
	}

	/**
	 * Max age of < 0 is interpreted as "never expire".
	 *
	 * @return true if this is an expired cache element, false otherwise.
	 */
	public boolean isExpired()
	{
		// max age < 0 is *never* expired
		if (maxAge < 0)
		{
			return false;
		}
		// otherwise, check to see if it's been too long since last modified.
		return System.currentTimeMillis() - lastModified > maxAge;
	}

	public void load() throws IOException
	{
		// While bytes are held, the disk file is not reread, so changes on disk show only after
		// clear().
		if (data != null)
		{
			return;
		}

		if (!file.exists() || file.isDirectory())
		{
			Logger2.error("CacheElement", "Invalid cache file: " + file.getAbsolutePath());
		}
		else
		{
			// get the inputstream
			InputStream input = new FileInputStream(file);

			// read the contents (setting the lastModified)
			readStream(input);
			// The expiry clock restarts at read time, not at the file's own modification time.
			lastModified = System.currentTimeMillis();
		}
	}

	public void delete()
	{
		data = null;
		clear();
		if (file.exists())
		{
			file.delete();
		}

		lastModified = 0;
	}

	/**
	 * This methods writes the data to a cache file on disk.  Even if the data has been "cleared", the disk file will still be present, until
	 * the element expires.
	 */
	public void writeFile()
	{
		FileOutputStream output = null;
		try
		{
			try
			{
				output = new FileOutputStream(file);
				output.write(data);
			}
			finally
			{
				if (output != null)
				{
					output.close();
				}
			}
		}
		catch (FileNotFoundException e)
		{
			Logger2.warn(
					"CacheElement",
					"Couldn't write to cache directory (" + file.getParent() + "): " + e.getMessage(),
					e);
		}
		catch (IOException e)
		{
			Logger2.warn("CacheElement", "Error writing cache file ("
					+ file.getName()
					+ "): "
					+ e.getMessage(), e);
		}
	}

	public void setData(byte[] data)
	{
		// A positive or negative maxAge writes to disk. Zero keeps the bytes in memory
		// only.
		this.data = data;
		// then write to disk
		if (maxAge != 0)
		{
			writeFile();
		}
	}

	public void readStream(InputStream in) throws IOException
	{
		// get a bytearray output
		ByteArrayOutputStream stream = null;
		try
		{
			stream = new ByteArrayOutputStream();
			// byte read buffer
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// read() returns -1 at end of stream. Chunks of up to 1024 bytes are appended.
			while ((bytesRead = in.read(buffer)) >= 0)
			{
				stream.write(buffer, 0, bytesRead);
			}

			// flush the bytearray stream
			stream.flush();

			// store the data
			data = stream.toByteArray();
			lastModified = System.currentTimeMillis();
		}
		catch (FileNotFoundException e)
		{
			Logger2.warn("CacheElement", "Couldn't write to cache directory ("
					+ file.getParent()
					+ "): "
					+ e.getMessage(), e);
		}
		finally
		{
			if (stream != null)
			{
				stream.close();
			}
			// The caller's stream is always closed here, so it cannot be reused after this call.
			if (in != null)
			{
				in.close();
			}
		}
	}
}
