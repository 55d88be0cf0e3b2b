package com.obsavio.android.util;

import android.net.Uri;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Finds the file behind a path written in a wire: an absolute path, a path in the wire
 * directory, or one in the downloaded package of the wire's app (documents/&lt;app token&gt;).
 */
public class PathResolver {

	/**
	 * The full path of the existing file, or null when there is none.
	 */
	public String resolve(String path, Container container) {
		if (path == null || path.isEmpty())
			return null;
		if (path.startsWith("file://"))
			path = path.substring(7);
		File file = new File(path);
		if (file.isAbsolute() && file.exists())
			return file.getAbsolutePath();
		file = new File(FileUtils.getInstance().getBasePath() + path);
		if (file.exists())
			return file.getAbsolutePath();
		RootView root = container instanceof RootView ? (RootView) container : container == null ? null : container.getRootView();
		if (root != null && root.getAppToken() != null && FileUtils.getStorageDir() != null) {
			file = new File(new File(FileUtils.getInstance().getDocumentsDir(), root.getAppToken()), path);
			if (file.exists())
				return file.getAbsolutePath();
		}
		return null;
	}

	public String resolvePath(String path, Container container) {
		return resolve(path, container);
	}

	public InputStream openInputStream(Uri uri) throws FileNotFoundException {
		return WireFragment.getCurrentActivity().getContentResolver().openInputStream(uri);
	}
}
