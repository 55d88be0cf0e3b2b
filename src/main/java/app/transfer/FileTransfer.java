/*
 * Contract for copying an input stream of known size into a file, with a stored path.
 */
package app.transfer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface FileTransfer {
	void setPath(String path);
	String getPath();
	void copyStream(java.io.InputStream in, FileOutputStream out, int fileSize)
			throws IOException;
}
