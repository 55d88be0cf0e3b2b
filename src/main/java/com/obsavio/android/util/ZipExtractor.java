package com.obsavio.android.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Extracts zipped files in the background. */
class ZipExtractor implements Runnable {
	/**
	 * Values for Message.what. SUCCESS carries the zip File as obj; ERROR carries no obj.
	 */
	private static final int SUCCESS = 0;
	private static final int ERROR = 1;

	/** File target for extracting from. */
	private File file = null;

	/** Path to the extraction destination directory. */
	private String destination = null;

	/** Handler to receive event success or error callbacks. */
	private final Handler handler;

	public ZipExtractor(Handler newHandler) {
		handler = newHandler;
	}

	/** Assuming that targetFile is a zip file to be extracted. */
	public void extract(File targetFile, String dstDirectoryPath) {
		file = targetFile;
		destination = dstDirectoryPath;
		// The job lives in fields, so each instance should run one extraction at a time. The
		// handler receives its message on its own looper.
		new Thread(this).start();
	}

	/** Runs the file extraction task. */
	@Override
	public void run() {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				extractEntry(zipFile, entries.nextElement(), destination);
			}

			// Sent only after every entry. An exception stops the loop, and entries already
			// written stay on disk.
			handler.sendMessage(Message.obtain(handler, SUCCESS, file));
		} catch (Exception e) {
			Logger2.error("UnZip", e, "Error while extracting file " + file);
			Message message = new Message();
			message.what = ERROR;
			handler.sendMessage(message);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					Logger2.error("UnZip", e, "Error closing file " + file);
				}
			}
		}
	}

	/**
	 * Extracts the given zip file entry and copies it to the destination path.
	 */
	private void extractEntry(ZipFile zipFile,
			ZipEntry entry,
			String destination) throws IOException {

		File target = new File(destination, entry.getName());
		// Rejects entry names that resolve outside the destination, such as "../x". The
		// SecurityException reaches the catch in run and becomes an ERROR message.
		if (!isInside(new File(destination, "."), target)) {
			throw new SecurityException("Trying to access unsecure directoy");
		}

		if (entry.isDirectory()) {
			makeDirectory(target);
			return;
		}

		// Creates the parent for files whose directory entry did not come first.
		if (target.getParentFile().exists() == false) {
			makeDirectory(target.getParentFile());
		}

		Logger2.verbose("UnZip", "Extracting: " + entry);

		BufferedInputStream inputs = null;
		BufferedOutputStream outputs = null;

		inputs = new BufferedInputStream(zipFile.getInputStream(entry));
		outputs = new BufferedOutputStream(new FileOutputStream(target));

		// A copy failure is logged and rethrown, so extraction ends with an ERROR message.
		try {
			FileUtils.copy(inputs, outputs);
		} catch (Exception e) {
			Logger2.error("UnZip", e, "Error copying " + destination);
			throw new IOException(e);
		} finally {
			inputs.close();
			outputs.close();
		}
	}

	/**
	 * Returns true if the given target resolves to the base directory or a
	 * location below it.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		// The separator stops "/data/out" from accepting "/data/outside".
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Given a {@link File} path reference, creates a directory at this file
	 * path location.
	 */
	private void makeDirectory(File dir) {
		if (dir.exists()) {
			return;
		}
		Logger2.verbose("UnZip", "Creating dir " + dir.getName());
		// A failure here ends the whole extraction with an ERROR message.
		if (!dir.mkdirs()) {
			throw new RuntimeException("Can not create dir " + dir);
		}
	}

}
