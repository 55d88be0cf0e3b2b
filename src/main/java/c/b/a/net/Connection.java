package c.b.a.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraheer data verbinding.
 */
public interface Connection {
    /**
     * Open een verbinding, met een fout indien deze niet gemaakt kan worden
     * 
     * @throws IOException
     */
    void open() throws IOException;

    /**
     * Sluit de verbinding.
     */
    void close();

    /**
     * Synchrone netwerk schrijf operatie.
     * 
     * @throws IOException
     */
    void write(byte[] bytes) throws IOException;

    /**
     * Synchrone netwerk schrijf operatie van de eerste len bytes.
     * 
     * @throws IOException
     */
    void writeBytes(byte[] bytes, int len) throws IOException;

    /**
     * Geef Netwerk stream
     * 
     * @return geef de netwerkstream
     */
    InputStream getInputStream();

}
