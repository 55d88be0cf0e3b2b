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
 * Koppel file op cache entry
 */
public class FileCacheEntry implements CacheEntry {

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
     * Instantieer een FileCacheEntry
     */
    public FileCacheEntry() {
        // NOOP
    }

    /**
     * Instantieer een entry voor het antwoord op de invoerstroom.
     */
    public FileCacheEntry(InputStream input, FileTransfer transfer, FilePathResolver resolver) {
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
        // isDirect always returns true, so the raw name is returned and the codec is only
        // null-checked.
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
        // The constructor sets none of source, transfer or resolver; they must be assigned
        // before this runs.
        String name = resolver.getFullPath(source.getMetadata(), transfer.getPath());
        FileOutputStream fOut = new FileOutputStream(name);
        try {
            // The copy length is the size the source reports, not the stream's actual length.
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
