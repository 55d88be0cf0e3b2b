/*
 * Builds a multipart/form-data request body wholly in memory for Apache HttpClient. addPart
 * appends a boundary, headers, the content bytes and a closing boundary to a byte buffer. Every
 * entity method reads from that buffer: getContent and writeTo hand out the bytes written so far,
 * and getContentLength reports how many there are. setContentDisposition, when called before
 * addPart, replaces the generated disposition line.
 */
package com.obsavio.android.datasources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

import com.obsavio.android.util.Logger2;

public class MultiPartEntity implements HttpEntity {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	/**
	 * When null, addPart builds a form-data disposition from its type and fileName arguments.
	 */
	private String contentDisposition = null;
	
	public MultiPartEntity() {
	}
	
	/**
	 * Each call writes a complete part, closing boundary included. The content stream is always
	 * closed. An IOException is logged and the partly written part is dropped from the body.
	 */
	public void addPart(final String type, final String fileName, final InputStream content, final String contentType) {
		// Body size before this part, used to cut the body back if the part fails halfway.
		final int start = body.size();
		try {
			// Add the boundary
			body.write("-----------------------------14737809831466499882746641449\r\n".getBytes());
			
			Logger2.info("MultiPartEntity", "-----------------------------14737809831466499882746641449\r\n");
			
			if (this.contentDisposition != null) {
				// Content-Disposition: form-data; name="request"; filename="request.json"
				body.write(("Content-Disposition: " + this.contentDisposition + "\r\n").getBytes());
				
				Logger2.info("MultiPartEntity", "Content-Disposition: " + this.contentDisposition + "\r\n");
			} else {
				// Content-Disposition: form-data; name="file"; filename="filestore_57c22db2199dec668de51053e29ac294.png"
				body.write(("Content-Disposition: form-data; name=\"" + type + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
				
				Logger2.info("MultiPartEntity", "Content-Disposition: form-data; name=\"" + type + "\"; filename=\"" + fileName + "\"\r\n");
			}
			
			// Content-Type: image/png
			body.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes());

			Logger2.info("MultiPartEntity", "Content-Type: " + contentType + "\r\n\r\n");
			
			final byte[] buffer = new byte[4096];
			int len;
			
			// Copies the stream in 4096-byte chunks until read returns -1.
			while (true) {
				len = content.read(buffer);
				
				if (len == -1) {
					break;
				}
				
				body.write(buffer, 0, len);
			}
			
			body.write("\r\n".getBytes());
			
			Logger2.info("MultiPartEntity", "\r\n");
			
			body.write("-----------------------------14737809831466499882746641449--\r\n".getBytes());
			
			Logger2.info("MultiPartEntity", "-----------------------------14737809831466499882746641449--\r\n");

			body.flush();
		} catch (IOException e) {
			Logger2.error("MultiPartEntity", e.getMessage());
			// Keeps only the bytes written before this part started, so earlier parts stay intact.
			final byte[] kept = body.toByteArray();
			body.reset();
			body.write(kept, 0, start);
		} finally {
			try {
				content.close();
			} catch (IOException e) {
				Logger2.error("MultiPartEntity", e.getMessage());
			}
		}
	}

	@Override
	public void consumeContent() {
		// Never throws, since isStreaming always returns false.
		if (isStreaming()) {
            throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
        }
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(body.toByteArray());
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		return body.toByteArray().length;
	}

	@Override
	public Header getContentType() {
		// Multipart delimiter lines are two dashes followed by this boundary, so changing it needs
		// the same change to the lines written in addPart.
		return new BasicHeader(HTTP.CONTENT_TYPE, "multipart/form-data; boundary=---------------------------14737809831466499882746641449");
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	/**
	 * Writes the full buffer on each call; nothing is consumed.
	 */
	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		outputStream.write(body.toByteArray());
	}
	
    public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}
}
