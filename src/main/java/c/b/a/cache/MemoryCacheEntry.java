package c.b.a.cache;

import c.b.a.codec.StringCodec;
import c.b.a.io.StreamUtils;
import app.scanner.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Cache gegevens in geheugen
 */
public class MemoryCacheEntry implements CacheEntry {

    private InputStream input;

    /**
     * De in het geheugen gelezen data
     */
    private byte[] content;

    /**
     * Instantieer een cache geheugen entry.
     */
    public MemoryCacheEntry() {
        // NOOP
    }

    /**
     * Instantieer een entry die het antwoord van de invoerstroom leest.
     */
    public MemoryCacheEntry(InputStream input) {
        this.input = input;
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.cache.CacheEntry#format(c.b.a.codec.StringCodec)
     */
    @Override
    public String format(StringCodec codec) throws UnsupportedEncodingException {
        Preconditions.check(codec);
        // isDirect always returns false, so content is always decoded by the codec. The
        // platform-charset branch is never taken.
        return isDirect() ? new String(content) : codec.decode(content);
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.cache.CacheEntry#read()
     */
    @Override
    public void read() throws IOException {
        // content is filled only here, so format must follow read. The read stops once an end
        // marker ends the data read so far, or the stream ends.
        content = StreamUtils.readToBytes(input);
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.cache.CacheEntry#writeToFile()
     */
    @Override
    public void writeToFile() {
        // NOOP
    }

    /**
     * Geef aan of de data direct wordt opgenomen
     * 
     * @return geef true indien direct
     */
    public boolean isDirect() {
        return false;
    }

}
