package c.b.a.cache;

import c.b.a.codec.StringCodec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Abstraheer cache-naar-file entry.
 */
public interface CacheEntry {

    /**
     * Geef de ge-codeerde versie van de entry
     * 
     * @param codec
     *            de te gebruiken codec
     * @return de geformatteerde data
     * @throws UnsupportedEncodingException
     */
    String format(StringCodec codec) throws UnsupportedEncodingException;

    /**
     * Lees data
     * 
     * @throws IOException
     */
    void read() throws IOException;

    /**
     * Schrijf data naar bestand
     * 
     * @throws IOException
     */
    void writeToFile() throws IOException;

}
