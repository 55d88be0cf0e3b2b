package c.b.a.codec;

import app.device.CryptoHelper;
import app.scanner.Preconditions;

import java.io.UnsupportedEncodingException;

/**
 * Codeer een payload naar een byte array.
 */
public class CodecPayload implements ByteSource {
    final String payload;
    final String label;
    private final StringCodec codec;

    /**
     * Maak nieuwe CodecPayload instantie.
     * 
     * @param payload
     *            de payload
     * @param codec
     *            de te gebruiken string codec
     */
    public CodecPayload(String payload, StringCodec codec) {
        Preconditions.check(codec);
        Preconditions.check(payload);
        this.payload = payload;
        this.label = null;
        this.codec = codec;
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.codec.ByteSource#toBytes()
     */
    @Override
    public byte[] toBytes() throws UnsupportedEncodingException {

        // The only constructor sets label to null, so the payload is used as is and never
        // encrypted.
        String cipher = label != null ? CryptoHelper.encryptString(payload, label) : payload;

        // The header goes inside the wrap, giving BOM, start marker, header, payload, end marker.
        String wrapped = codec.wrap(codec.buildHeader(cipher, label));
        return codec.encode(wrapped);
    }
}
