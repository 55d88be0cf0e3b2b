package app.comm;

import app.cache.list.StorageLocation;
import c.b.a.codec.StringCodec;
import c.b.a.net.Connection;
import app.scanner.FileStorage;
import app.scanner.Preconditions;
import app.transfer.ProgressReporter;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * @brief Implementation of {@link ExchangeHandler} for transmitting file content.
 */
public final class FilePart implements ExchangeHandler {

	/**
	 * 2^20 = 1,048,576 bytes. Larger files get upload progress; smaller ones get only a busy
	 * indicator.
	 */
	private static final int LARGE_FILE_THRESHOLD = (int)Math.pow(2, 20);
	/**
	 * Each read fills at most 2^16 = 65,536 bytes.
	 */
	private static final int CHUNK_SIZE = (int)Math.pow(2, 16);

	private final String fileName;
	private final StorageLocation location;
	private final ProgressReporter progressListener;

	/**
	 * Constructs a message part ready to write file content to a connection.
	 * @param fileName The filename referenced by the {@link FileInputStream},
	 * not a full path. The file must exist at the specified location.
	 * @param location The location where the file is stored.
	 * @param progressListener Progress listener to be notified of bytes transmitted.
	 */
	public FilePart(final String fileName, final StorageLocation location, final ProgressReporter progressListener) {
		Preconditions.checkNotNull(fileName);
		Preconditions.checkNotNull(location);
		Preconditions.checkNotNull(progressListener);

		// The name is resolved against location at write time, so only a bare file name is
		// accepted here.
		if (fileName.contains("\\")) {
            throw new IllegalArgumentException("Transport filename should not contain a path.");
        }

		this.fileName = fileName;
		this.location = location;
		this.progressListener = progressListener;
	}

	@Override
	public void handle(final Connection connection, final StringCodec codec) throws IOException {
		Preconditions.checkNotNull(connection);
		Preconditions.checkNotNull(codec);

		// The order is fixed: start marker, then raw file bytes, then end marker. Both markers are
		// encoded as US-ASCII.
		connection.write(codec.startMarkerBytes("US-ASCII"));
		writeFileContent(connection);
		connection.write(codec.endMarkerBytes("US-ASCII"));
	}

	/**
	 * Writes the content of the file to the connection.
	 * Returns when the end of file has been reached.
     */
	public void writeFileContent(final Connection connection) throws IOException {
		Preconditions.checkNotNull(connection);

		final File file = new File(FileStorage.getFullPath(AppMain.appRepository, fileName, location));
		// The stream is opened before the try, so a missing file throws here and there is nothing
		// to close.
		final FileInputStream fileStream = new FileInputStream(file);
		try {
			final long fileSize = file.length();
			final byte[] chunk = new byte[CHUNK_SIZE];
			int bytesTransferred = 0;
			int chunkSize;

			if (fileSize > LARGE_FILE_THRESHOLD) {
				progressListener.setTransferType(ProgressReporter.TransferType.Upload);
			} else {
				progressListener.showBusy();
			}

			// The loop ends only when read returns -1, so an empty file sends no bytes between the
			// markers. Progress is reported after each chunk with the running total.
			while ((chunkSize = fileStream.read(chunk, 0, chunk.length)) >= 0) {
				connection.writeBytes(chunk, chunkSize);
				bytesTransferred += chunkSize;
				progressListener.setProgress(bytesTransferred, fileSize);
			}
		} finally {
			fileStream.close();
		}
	}
}
