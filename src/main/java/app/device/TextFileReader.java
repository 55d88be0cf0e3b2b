/*
 * Reads text lines, decoding as UTF-16 when the first two bytes are a UTF-16 byte order mark and
 * with the platform default charset otherwise. The constructor probes for the mark on one stream,
 * then opens a second stream for reading. With a mark, it pre-reads the first line into firstLine,
 * and readLine hands that out before delegating to the buffered reader.
 */
package app.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * File reader that detects a UTF-16 byte order mark
 */
public final class TextFileReader{
	private static final byte[] utf16LeBom = {(byte)0xFF, (byte)0xFE};
	private static final byte[] utf16BeBom = {(byte)0xFE, (byte)0xFF};
	private boolean hasBom = false;
	private boolean littleEndian = true;
	private String firstLine = null;
	private BufferedReader reader = null;

	public TextFileReader(File file) throws IOException {
	    // detect BOM
		detectBom(new FileInputStream(file));
	    if(hasBom == true){
	    	// The UTF-16LE decoder keeps the BOM character, so it is
	    	// skipped from the first line when present
	    	reader = new BufferedReader(
	    			new InputStreamReader(new FileInputStream(file), getCharsetName()));
	    	firstLine = reader.readLine();
	    	if(firstLine != null && firstLine.startsWith("\uFEFF")){
	    		// skip BOM character
	    		firstLine = firstLine.substring(1);
	    	}
	    } else {
	    	reader = new BufferedReader(new FileReader(file));
	    }
	}

	private static boolean startsWith(byte[] data, byte[] prefix){
		boolean prefixMatch = true;
		// Compares only data.length bytes, so prefix must be at least as long as data.
		for(int idx = 0; prefixMatch && idx < data.length; idx++){
			prefixMatch = (data[idx] == prefix[idx]);
		}
		return prefixMatch;
	}

	private String getCharsetName(){
		String charsetName = "UTF-16";
		// Big-endian files use the plain UTF-16 decoder, which reads the byte order from the mark
		// and consumes it; little-endian files use UTF-16LE.
		if(littleEndian == true){
			charsetName += "LE";
		}
		return charsetName;
	}

	public String readLine() throws IOException {
	    if(firstLine != null){
	        String temp = firstLine;
	        firstLine = null;
	        return temp;
	    } else {
	        return reader.readLine();
	    }
	}

	private void detectBom(FileInputStream in) throws IOException{
		byte[] bomSequence = new byte[utf16LeBom.length];
		// A file shorter than two bytes, or one with neither mark, leaves hasBom false and is read
		// as plain text.
		if(in.read(bomSequence) == bomSequence.length){
			if(startsWith(bomSequence, utf16LeBom) == true){
				littleEndian = true;
				hasBom = true;
			}else if(startsWith(bomSequence, utf16BeBom) == true){
				littleEndian = false;
				hasBom = true;
			}
		}
		in.close();
	}

	public void close() throws IOException {
	    if(reader != null){
	        reader.close();
	    }
	}
}
