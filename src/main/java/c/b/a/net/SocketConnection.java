package c.b.a.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Abstraheer verbinding
 */
public class SocketConnection implements Connection {
    protected EndpointConfig config;
    private Socket socket = null;
    protected OutputStream output = null;
    protected InputStream input = null;

    /**
     * Instantieer een netwerk verbindings object
     * 
     * @param aConfig
     *            configuratie
     */
    public SocketConnection(EndpointConfig aConfig) {
        super();
        setConfig(aConfig);
    }

    /**
     * Stel configuratie in
     * 
     * @param config
     *            EndpointConfig
     */
    public void setConfig(EndpointConfig config) {
        this.config = config;
    }

    /**
     * Sluit de streams en de socket.
     */
    @Override
    public void close() {
        // Each resource is closed in its own try, so a failure on one still closes the rest.
        // Errors are discarded.
        try {
            if (output != null) {
                output.close();
            }
        } catch (Throwable myException) {
            // ignore
        } finally {
            // Nulling in finally makes a second close a no-op.
            output = null;
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (Throwable myException) {
            // ignore
        } finally {
            input = null;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable myException) {
            // ignore
        } finally {
            socket = null;
        }
    }

    @Override
    public InputStream getInputStream() {
        // Null before open and after close.
        return this.input;
    }

    /**
     * Open de verbinding
     * 
     * @throws IOException
     */
    @Override
    public void open() throws IOException {
        // An open connection is kept: a request, the file sent after it and the reply that follows
        // belong to the same connection.
        if (socket != null && !socket.isClosed()) {
            return;
        }
        socket = new Socket();
        try {
            // One timeout serves both connect and every read. A read blocking longer throws
            // SocketTimeoutException, and 0 means wait forever.
            socket.setSoTimeout(config.getTimeout());
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), config.getTimeout());
            output = socket.getOutputStream();
            input = socket.getInputStream();
        } catch (IOException myException) {
            close();
            throw myException;
        }
    }

    /**
     * Schrijf naar stream
     * 
     * @throws IOException
     */
    @Override
    public void write(byte[] pData) throws IOException {
        // output is null until open succeeds and again after close.
        output.write(pData, 0, pData.length);
        output.flush();
    }

    /**
     * Schrijf binaire data naar stream
     * 
     * @param pLen
     *            lengte van de data die geschreven moet worden
     * @throws IOException
     */
    @Override
    public void writeBytes(byte[] pData, int pLen) throws IOException {
        // pLen must not exceed pData.length.
        output.write(pData, 0, pLen);
        output.flush();
    }
}
