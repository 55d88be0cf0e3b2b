package c.b.a.cache;

import c.b.a.codec.StringCodec;
import c.b.a.stream.ReplyStreamSource;
import c.b.a.stream.StreamSource;
import app.comm.FilePathResolver;
import app.scanner.Preconditions;
import app.transfer.FileTransfer;
import app.util.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * VerifyingFileCacheEntry is een cache entry met stream copy en verificatie.
 */
public class VerifyingFileCacheEntry implements CacheEntry {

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
     * Instantieer een VerifyingFileCacheEntry
     */
    public VerifyingFileCacheEntry() {
        // NOOP
    }

    /**
     * Instantieer een entry voor het antwoord op de invoerstroom.
     */
    public VerifyingFileCacheEntry(InputStream input, FileTransfer transfer, FilePathResolver resolver) {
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
        // isDirect is fixed at true, so only the source name is returned.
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
        // The constructor sets no fields, so they must be assigned before writing.
        String name = resolver.getFullPath(source.getMetadata(), transfer.getPath());
        FileOutputStream fOut = new FileOutputStream(name);
        try {
            transfer.copyStream(source.getInputStream(), fOut, source.getSize());
        } finally {
            fOut.close();
        }
        // After the file is written, a non-empty source type throws IllegalStateException. Only
        // entries without a type finish normally, and the written file stays on disk either way.
        if (!StringUtils.isEmpty(source.getType())) {
            throw new IllegalStateException();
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
