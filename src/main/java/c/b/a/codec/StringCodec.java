package c.b.a.codec;

import java.io.UnsupportedEncodingException;

/**
 * Interface voor codering van een string tot een byte array.
 */
public interface StringCodec {
    /**
     * Geef de string met UTF-16 BOM en start- en eindmarker.
     * 
     * @param data
     *            in te pakken string
     * @return de ingepakte data
     */
    String wrap(String data);

    /**
     * Convert string naar byte array.
     * 
     * @param string
     *            de te converteren string
     * @return de byte array
     * @throws UnsupportedEncodingException
     */
    byte[] encode(String string) throws UnsupportedEncodingException;

    /**
     * Genereer een header voor de payload.
     * 
     * @param data
     *            de payload
     * @param id
     *            de te gebruiken ID
     * @return de payload met header
     */
    String buildHeader(String data, String id);

    /**
     * Decodeer een byte-array naar een string.
     * 
     * @param bytes
     *            de byte array
     * @return geef string die de byte array bevat
     * @throws UnsupportedEncodingException
     */
    String decode(byte[] bytes) throws UnsupportedEncodingException;

    /**
     * Geef een byte array voor de start-marker.
     * 
     * @param encoding
     *            character encoding voor de start marker
     * @return de start marker in de opgegeven charset
     * @throws UnsupportedEncodingException
     *             indien de conversie naar de opgegeven charset niet mogelijk
     *             is
     */
    byte[] startMarkerBytes(String encoding) throws UnsupportedEncodingException;

    /**
     * Geef een byte array voor de eind-marker.
     * 
     * @param encoding
     *            character encoding voor de eind marker
     * @return de eind marker in de opgegeven charset
     * @throws UnsupportedEncodingException
     *             indien de conversie naar de opgegeven charset niet mogelijk
     *             is
     */
    byte[] endMarkerBytes(String encoding) throws UnsupportedEncodingException;

}
