package com.obsavio.android.util;

import android.app.Activity;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Files of the wire engine: the wire directory (the running app's files), the engine's storage
 * directory (downloads, recordings, captures), the URL cache directory, and streams opened from
 * a wire path, a resource ("res://", the app's assets) or a URL.
 */
public class FileUtils {
	private static final FileUtils instance = new FileUtils();

	public static File cacheDir;
	private static File storageDir;
	private static String wireDirectory = "";

	public static FileUtils getInstance() {
		return instance;
	}

	public static void createTempDirectories(Activity activity) {
		cacheDir = new File(activity.getCacheDir(), "wire");
		storageDir = new File(activity.getFilesDir(), "wire");
		cacheDir.mkdirs();
		storageDir.mkdirs();
	}

	public static void setWireDirectory(String directory) {
		wireDirectory = directory == null ? "" : directory;
	}

	public static File getStorageDir() {
		return storageDir;
	}

	public static File getBaseDirectory() {
		return storageDir;
	}

	public static String getFilesPath() {
		return storageDir.getAbsolutePath();
	}

	/**
	 * Same as copyStream but fails with the IOException.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		out.flush();
	}

	/**
	 * Copies and closes both streams; false when the copy failed.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		try {
			copy(in, out);
			return true;
		} catch (IOException e) {
			Logger2.error("FileUtils", e, "Copy failed: %s.", e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	public static boolean copyFile(File from, File to) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(from);
			return copyStream(in, new FileOutputStream(to));
		} catch (IOException e) {
			close(in);
			Logger2.error("FileUtils", e, "Copy of %s failed: %s.", from, e.getMessage());
			return false;
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		return file.delete();
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; "" when it can't be read.
	 */
	public static String readStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			close(in);
		}
	}

	/**
	 * A name usable as a single file name for any text, e.g. a URL.
	 */
	public static String toFileName(String text) {
		return text.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * A path in the wire directory.
	 */
	public String getLocalPath(String name) {
		return getBasePath() + name;
	}

	/**
	 * The file at a path, with its directory created.
	 */
	public File getFile(String path) {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * An absolute path, or a name in the storage directory.
	 */
	public File toFile(String name) {
		File file = new File(name);
		return file.isAbsolute() ? file : new File(storageDir, name);
	}

	/**
	 * The existing file a wire path names (see PathResolver), else toFile(name).
	 */
	public File resolveFile(String name) {
		String path = new PathResolver().resolve(name, ApplicationContext.getInstance().getContainer());
		return path != null ? new File(path) : toFile(name);
	}

	public File getCacheDirectory() {
		return cacheDir;
	}

	public File getDocumentsDir() {
		File dir = new File(storageDir, "documents");
		dir.mkdirs();
		return dir;
	}

	public File getCacheFile(String url) {
		return new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + toFileName(url.length() > 64 ? url.substring(url.length() - 64) : url) + ".cache");
	}

	/**
	 * The path of the cached copy of a URL (CacheManager.getBitmapString hands it to the image
	 * loader), or null when it isn't cached.
	 */
	public String readString(String url) {
		File file = getCacheFile(url);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * The wire directory, ending with a separator.
	 */
	public String getBasePath() {
		return wireDirectory.isEmpty() || wireDirectory.endsWith("/") ? wireDirectory : wireDirectory + "/";
	}

	public boolean isLocalFile(String name) {
		String lower = name.toLowerCase();
		return !(lower.startsWith("http://") || lower.startsWith("https://"));
	}

	/**
	 * A file named by an absolute path or by a path relative to the wire directory.
	 */
	public InputStream openFile(String name) throws IOException {
		if (name.startsWith("file://"))
			name = name.substring(7);
		File file = new File(name);
		if (!file.isAbsolute() || !file.exists())
			file = new File(getBasePath() + name);
		return new FileInputStream(file);
	}

	/**
	 * A file by path, else the asset of that name.
	 */
	public InputStream open(String name) throws IOException {
		File file = new File(name);
		if (file.exists())
			return new FileInputStream(file);
		return ApplicationContext.getAppContext().getAssets().open(name);
	}

	/**
	 * Opens a wire path: a resource ("res://"), a URL, a file found by PathResolver, else an asset;
	 * null when there is none.
	 */
	public InputStream openStream(String name, RootView root) {
		try {
			if (name.startsWith("res:"))
				return openResourceStream(name, root);
			if (!isLocalFile(name))
				return new URL(name).openStream();
			String path = new PathResolver().resolve(name, root);
			if (path != null)
				return new FileInputStream(path);
			return ApplicationContext.getAppContext().getAssets().open(name);
		} catch (IOException e) {
			Logger2.warn("FileUtils", "Can't open %s: %s", name, e.getMessage());
			return null;
		}
	}

	/**
	 * "res://name" (or "res:/name") is the asset "name" of the app.
	 */
	public InputStream openResourceStream(String path, RootView root) throws FileNotFoundException {
		String name = path.replaceFirst("^res:/+", "");
		try {
			return WireFragment.getCurrentActivity().getAssets().open(name);
		} catch (IOException e) {
			throw new FileNotFoundException(path);
		}
	}

	/**
	 * Modification time of a file path, or null when it is unknown (resources, missing files).
	 */
	public Long getLastModified(String path, RootView root) {
		File file = new File(path);
		if (path.startsWith("res:") || !file.exists())
			return null;
		return file.lastModified();
	}
}
