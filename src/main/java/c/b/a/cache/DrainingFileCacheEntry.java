package c.b.a.cache;

import c.b.a.codec.StringCodec;
import c.b.a.io.StreamUtils;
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
 * Schrijf cache naar bestand en draineer daarna de resterende invoer
 */
public class DrainingFileCacheEntry implements CacheEntry {

    /**
     * Bron van de data
     */
    StreamSource source;

    /**
     * Bestandsoverdracht met het doelpad
     */
    FileTransfer transfer;

    /**
     * Bepaalt de bestandsnaam
     */
    FilePathResolver resolver;

    /**
     * Instantieer drainende bestand cache entry.
     */
    public DrainingFileCacheEntry() {
        // NOOP
    }

    /**
     * Instantieer een entry voor het antwoord op de invoerstroom.
     */
    public DrainingFileCacheEntry(InputStream input, FileTransfer transfer, FilePathResolver resolver) {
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
        Preconditions.check(codec);
        // isDirect always returns true, so the codec is never applied to the name.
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
        String name = resolver.getFullPath(source.getMetadata(), transfer.getPath());
        FileOutputStream fOut = new FileOutputStream(name);
        try {
            // The copy stops at getSize() bytes, and anything beyond is left for the drain below.
            transfer.copyStream(source.getInputStream(), fOut, source.getSize());
        } finally {
            fOut.close();
        }
        // Whatever the stream still reports as available is read and discarded. Bytes past
        // getSize() are then not left for the next reader.
        StreamUtils.readBytes(source.getInputStream());

    }

    /**
     * Geef aan of de naam van de entry direct wordt opgenomen
     * 
     * @return geef true indien direct
     */
    public boolean isDirect() {
        return true;
    }

}
