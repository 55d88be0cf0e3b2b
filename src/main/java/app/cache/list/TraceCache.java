/*
 * Reads and writes a line-oriented cache file whose path is the server base URL with the file name
 * appended. Reading skips blank lines and drops a three-line header when the third line begins
 * with a digit. hasCache uses the same reader but stops at the first content line. write replaces
 * the file, append adds to it, and the static helpers test, delete or rename files by name without
 * an instance.
 */
package app.cache.list;

import app.login.ClientSession;
import app.util.Services;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class TraceCache {
	private String fileName = "";

	public TraceCache(String fileName) {
		this.fileName = fileName;
	}

	private File getFile() {
		return fileFor(fileName);
	}
	private static File fileFor(String fileName) {
		return new File(Services.serverUrl.getBaseUrl() + fileName);

	}
	/**
	 * Returns true if the given cachefile exists in the cache directory.
     */
	public static boolean exists(String cacheFileName) {
		return fileFor(cacheFileName).exists();
	}

	/**
	 * Returns all of the lines currently in the specified cache file, if any.
    */
	public ArrayList<String> readAll(ClientSession context) {
		return read(context, false);
	}

	/**
	 * With isHeader set, reading stops at the first content line, or after the leading lines if
	 * any were kept, so hasCache does not scan the whole file. A missing file yields an empty
	 * list; an exception keeps the lines gathered so far.
	 */
	private ArrayList<String> read(ClientSession context, boolean isHeader) {
		ArrayList<String> result = new ArrayList<String>();

		File f = new File(Services.serverUrl.getBaseUrl() + fileName);
		if (f.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f));
				String line;

				// read first 3 lines regardless of the value (if any)
				String[] leadingLines = new String[3];
				for (int i = 0; i < leadingLines.length; i++) {
					leadingLines[i] = br.readLine();
					if (leadingLines[i] == null)
						break;
				}

				// if the third line starts with a digit, drop the leading lines
				boolean hasVersionHeader = false;
				if (leadingLines[2] != null) {
					// The loop runs down to index 0, so the flag ends up as whether the first
					// character is a digit, and an empty third line leaves it false. Example: a
					// third line "12" drops lines one to three, while "x1" keeps them.
					for (int i = leadingLines[2].length() - 1; i >= 0; i--) {
						hasVersionHeader = Character.isDigit(leadingLines[2].charAt(i));
					}
				}

				// Without a header, the leading lines count as ordinary content, minus empty ones.
				if (!hasVersionHeader) {
					for (int i = 0; i < leadingLines.length; i++) {
						if (leadingLines[i] != null && leadingLines[i].length() > 0)
							result.add(leadingLines[i]);
					}
				}

				if (!isHeader || result.size() == 0) {
					while ((line = br.readLine()) != null) {
						if (line.length() > 0) {
							result.add(line);
							if (isHeader) {
								break;
							}
						}
					}
				}
			} catch (Exception ex) {
				context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading MCTrace cached data.  %s", ex.toString());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	/**
	 * File.delete returns false rather than throwing for an absent file, so deleting a missing
	 * file does nothing.
	 */
	public static void delete(String cacheFileName) {
		fileFor(cacheFileName).delete();
	}

	public boolean hasCache(ClientSession context) {
		return read(context, true).size() > 0;
	}

	/**
	 * Deletes and then recreates the file so it holds exactly the given lines. Errors are printed
	 * and traced, and a failure while tracing is logged through fileOptions.
	 */
	public void write(ClientSession context, ArrayList<String> lines) {
		File f = getFile();
		if (f.exists())
			f.delete();

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));
			for (String line : lines) {
				bw.write(line);
				bw.newLine();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (context.tracer != null)
					context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing MCTrace cached data.  %s", ex.toString());
			} catch (Exception ex1) {
				Services.fileOptions.logError(1, ex1.getMessage(), ex1);
			}
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens in append mode, which creates the file if it is absent; errors are dropped, so only
	 * some of the lines may be written.
	 */
	public void append(String[] lines) {
		File f = getFile();

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f, true));
			for (int i = 0; i < lines.length; i++) {
				bw.write(lines[i]);
				bw.newLine();
			}
		} catch (Exception ex) {
			// write errors are ignored
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	public void appendLine(String line) {
		append(new String[] { line });
	}

	public void appendLines(ArrayList<String> content) {
		String[] list = new String[content.size()];
		content.toArray(list);
		append(list);
	}

	/**
	 * Does nothing when the old file does not exist.
	 */
	public static void rename(String oldCacheFileName, String newCacheFileName) {
		File fromFile = fileFor(oldCacheFileName);
		File toFile = fileFor(newCacheFileName);
		if (fromFile.exists()) {
			fromFile.renameTo(toFile);
		}
	}
}
