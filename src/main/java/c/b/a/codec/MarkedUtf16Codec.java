/*
 * Turns text into framed UTF-16LE bytes: buildHeader prefixes the data with an optional id and its
 * length, wrap adds a BOM and the ~S/~E markers, and encode produces the bytes, the order
 * CodecPayload uses.
 */
package c.b.a.codec;

import app.scanner.Preconditions;

import java.io.UnsupportedEncodingException;

/**
 * UTF-16 tekst codec met start- en eindmarkers.
 */
public class MarkedUtf16Codec implements StringCodec {

    @Override
    public byte[] endMarkerBytes(String encoding) throws UnsupportedEncodingException {
        return "~E".getBytes(encoding);
    }

    @Override
    public byte[] startMarkerBytes(String encoding) throws UnsupportedEncodingException {
        return "~S".getBytes(encoding);
    }

    @Override
    public String wrap(String data) {
        Preconditions.check(data != null);
        // BOM, startmarker, data, eindmarker
        return new StringBuffer().append('\ufeff').append("~S").append(data).append("~E").toString();
    }

    @Override
    public String decode(byte[] bytes) throws UnsupportedEncodingException {
        // The fixed UTF-16LE charset keeps a leading BOM as a U+FEFF character instead of dropping
        // it.
        return new String(bytes, "UTF-16LE");
    }

    @Override
    public String buildHeader(String data, String id) {
        Preconditions.check(data != null);
        StringBuffer buffer = new StringBuffer();
        buffer.append('|');
        if (id != null) {
            buffer.append(id);
        }
        buffer.append('|');
        // The length counts UTF-16 chars, not bytes, in uppercase hex: 26 chars with a null id
        // give "||1A", then the separator and the data.
        buffer.append(Integer.toHexString(data.length()).toUpperCase());
        // record separator tussen lengte en data
        buffer.append('\u001e');
        buffer.append(data);
        return buffer.toString();
    }

    @Override
    public byte[] encode(String string) throws UnsupportedEncodingException {
        // A null string gives null instead of an exception.
        return string == null ? null : string.getBytes("UTF-16LE");
    }

}
