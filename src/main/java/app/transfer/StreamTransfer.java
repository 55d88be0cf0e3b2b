package app.transfer;

import app.scanner.Preconditions;
import c.b.a.io.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTransfer implements FileTransfer {
	private final ProgressReporter reporter;
	protected String path;

	// Files above this size (1 MiB) report their transfer direction
	static final int largeFileSize = (int)Math.pow(2, 20);

	public StreamTransfer(ProgressReporter progressReporter){
		Preconditions.checkNotNull(progressReporter, "Progress reporter is null");

		this.reporter = progressReporter;
	}

	/**
	 * Copy the specified InputStream to output file
	 * @param in
	 * @param out
	 * @param fileSize
	 * @throws IOException
	 */
	public void copyStream(InputStream in, FileOutputStream out, int fileSize)
			throws IOException {
		Preconditions.checkNotNull(in);
		Preconditions.checkNotNull(out);
		Preconditions.checkArgument(fileSize>0, "Invalid file length");

		if(fileSize > largeFileSize){
			reporter.setTransferType(ProgressReporter.TransferType.DownLoad);
		}else{
			reporter.showBusy();
		}
		StreamUtils.copyWithProgress(in, out, fileSize, reporter);
	}

	/**
	 * Set the filePath to the parameter fileName value
	 * @param fileName
	 */
	public void setPath(String fileName) {
		this.path = fileName;
	}

	/**
	 *
	 * @return filePath
	 */
	public String getPath() {
		return this.path;
	}
}
