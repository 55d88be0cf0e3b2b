package c.b.a.codec;

import java.io.UnsupportedEncodingException;

/**
 * Abstraheer toegang tot een byte array.
 */
public interface ByteSource {
    /**
     * Convert naar byte array
     * 
     * @return de byte array
     * @throws UnsupportedEncodingException
     */
    byte[] toBytes() throws UnsupportedEncodingException;
}
