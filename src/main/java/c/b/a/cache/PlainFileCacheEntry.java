package c.b.a.cache;

import c.b.a.codec.StringCodec;
import c.b.a.stream.ReplyStreamSource;
import c.b.a.stream.StreamSource;
import app.comm.FilePathResolver;
import app.scanner.Preconditions;
import app.transfer.FileTransfer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Cache gegevens
 */
public class PlainFileCacheEntry implements CacheEntry {

    private StreamSource source;

    private FileTransfer transfer;

    private FilePathResolver resolver;

    /**
     * Instantieer een cache bestands entry
     */
    public PlainFileCacheEntry() {
        // NOOP
    }

    /**
     * Instantieer een entry voor het antwoord op de invoerstroom.
     */
    public PlainFileCacheEntry(InputStream input, FileTransfer transfer, FilePathResolver resolver) {
        this.source = new ReplyStreamSource(input);
        this.transfer = transfer;
        this.resolver = resolver;
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.cache.CacheEntry#format(c.b.a.codec.StringCodec)
     */
    @Override
    public String format(StringCodec codec) throws UnsupportedEncodingException {
        // A null codec fails this check even though the direct path never uses it.
        Preconditions.check(codec);
        // isDirect always returns true, so the source name is returned unencoded.
        return isDirect() ? source.getName() : codec.decode(source.getName().getBytes());
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.cache.CacheEntry#read()
     */
    @Override
    public void read() {
        source.read();
    }

    /*
     * (non-Javadoc)
     * 
     * @see c.b.a.cache.CacheEntry#writeToFile()
     */
    @Override
    public void writeToFile() throws IOException {
        // The target file name comes from the source metadata and the transfer's path.
        String name = resolver.getFullPath(source.getMetadata(), transfer.getPath());
        FileOutputStream fOut = new FileOutputStream(name);
        // getSize() bytes are copied, and the stream is not drained afterwards.
        try {
            transfer.copyStream(source.getInputStream(), fOut, source.getSize());
        } finally {
            fOut.close();
        }
    }

    /**
     * Geef aan of de naam van de entry direct wordt opgenomen.
     * 
     * @return geef true indien direct
     */
    public boolean isDirect() {
        return true;
    }

}
