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
 * CopyFileCacheEntry is een cache entry die de stream naar een bestand kopieert
 */
public class CopyFileCacheEntry implements CacheEntry {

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
     * Instantieer een CopyFileCacheEntry
     */
    public CopyFileCacheEntry() {
        // NOOP
    }

    /**
     * Instantieer een entry voor het antwoord op de invoerstroom.
     */
    public CopyFileCacheEntry(InputStream input, FileTransfer transfer, FilePathResolver resolver) {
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
        // Since isDirect always returns true, the source name comes back unchanged. The other
        // branch would take the name's bytes in the platform default charset.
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
        // All three fields start null, so whoever builds this entry must assign them first.
        String name = resolver.getFullPath(source.getMetadata(), transfer.getPath());
        FileOutputStream fOut = new FileOutputStream(name);
        // Exactly getSize() bytes are requested from the source stream into the file.
        try {
            transfer.copyStream(source.getInputStream(), fOut, source.getSize());
        } finally {
            fOut.close();
        }
    }

    /**
     * Geef aan of de naam van de entry direct wordt opgenomen of eerst
     * gecodeerd wordt.
     * 
     * @return geef een true indien de entry direct wordt opgenomen.
     */
    public boolean isDirect() {
        return true;
    }

}
