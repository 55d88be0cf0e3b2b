package app.comm;

import c.b.a.cache.CacheEntry;
import c.b.a.codec.ByteSource;
import c.b.a.codec.CodecPayload;
import c.b.a.codec.MarkedUtf16Codec;
import c.b.a.codec.StringCodec;
import c.b.a.net.Connection;
import app.transfer.FileTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Sends a {@link CodecPayload} encoded message request to the server via a string.
 * Parses a {@link CacheEntry} from the server response.
 */
public class MessageExchange {

    /**
     * One connection serves every send; each exchange opens it again.
     */
    private final Connection connection;
    private FileTransfer processor;
    private FilePathResolver pathResolver;
    private StringCodec responseParser;
    /**
     * False unless set, so the connection stays open after each exchange until closeConnection is
     * called.
     */
    private boolean closeAfter;

    public MessageExchange(Connection connection,
                           FileTransfer processor,
                           FilePathResolver pathResolver,
                           StringCodec responseParser) {
        this.connection = connection;
        this.processor = processor;
        this.pathResolver = pathResolver;
        this.responseParser = responseParser;
    }

    public void setCloseAfter(boolean closeAfter) {
        this.closeAfter = closeAfter;
    }

    public void closeConnection() {
        connection.close();
    }

    /**
     * getDeclaredConstructor matches parameter types exactly, so a constructor declared with
     * another InputStream type is not found. A missing constructor gives null instead of an
     * exception.
     */
    private <T extends CacheEntry, A> Constructor<T> findConstructor(Class<T> dest, Class<A> inputType) {
        try {
            return dest.getDeclaredConstructor(inputType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Parameters must appear in exactly this order: input stream, file transfer, path resolver.
     */
    private <T extends CacheEntry, A extends InputStream, B extends FileTransfer, C extends FilePathResolver> Constructor<T> findConstructor(Class<T> dest,
                                                                                                                                           Class<A> inputType,
                                                                                                                                           Class<B> transferType,
                                                                                                                                           Class<C> resolverType) {
        try {
            return dest.getDeclaredConstructor(inputType, transferType, resolverType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public <T extends CacheEntry> String send(Class<T> responseType, String requestText, String fileName) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Wrap the payload in a codec envelope
        return send(responseType, new CodecPayload(requestText, new MarkedUtf16Codec()), fileName);
    }

    public <T extends CacheEntry> String send(Class<T> responseType, String requestText) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Wrap the payload in a codec envelope
        return send(responseType, new CodecPayload(requestText, new MarkedUtf16Codec()), "");
    }

    /**
     * Sends a payload with empty text and an empty file name.
     */
    public <T extends CacheEntry> String send(Class<T> responseType) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Wrap the payload in a codec envelope
        CodecPayload request = new CodecPayload("", new MarkedUtf16Codec());
        return send(responseType, request, "");
    }

    public <T extends CacheEntry> String send(Class<T> responseType, ByteSource request, String fileName) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Prefer a constructor taking only the InputStream; otherwise look for one that
        // also takes the file transfer processor and the path resolver.
        Constructor<T> responseConstructor = findConstructor(responseType, InputStream.class);
        if (responseConstructor != null) {
            return sendWithoutProcessor(responseConstructor, request);
        }
        Constructor<T> processorConstructor = findConstructor(responseType, InputStream.class, FileTransfer.class, FilePathResolver.class);
        if (processorConstructor != null) {
            return sendWithProcessor(processorConstructor, request, fileName);
        }
        // Neither constructor exists, so callers get null rather than an exception.
        return null;
    }

    /**
     * Protected so subclasses may replace how processor-backed replies are handled.
     */
    protected <T extends CacheEntry> String sendWithProcessor(Constructor<T> responseConstructor, ByteSource request, String fileName) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        try {
            // Open the connection to the server
            connection.open();
            // Write the bytes of the request message to the connection
            connection.write(request.toBytes());
            // Pass the name of the file to write to the file transfer processor
            processor.setPath(fileName);
            // Parse the server response into a message
            T response = responseConstructor.newInstance(connection.getInputStream(), processor, pathResolver);
            // The reply is read fully before being written to file; formatting uses the finished
            // entry.
            response.read();
            response.writeToFile();
            // Return the string representation of the message
            return response.format(responseParser);
        } finally {
            // Close the connection if it is marked for closing
            if (closeAfter) {
                connection.close();
            }
        }
    }

    private <T extends CacheEntry> String sendWithoutProcessor(Constructor<T> responseConstructor, ByteSource request) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        try {
            // Open the connection to the server
            connection.open();
            // Write the bytes of the request message to the connection
            connection.write(request.toBytes());
            // Parse the server response into a message
            T response = responseConstructor.newInstance(connection.getInputStream());
            response.read();
            response.writeToFile();
            // Return the string representation of the message
            return response.format(responseParser);
        } finally {
            // Close the connection if it is marked for closing
            if (closeAfter) {
                connection.close();
            }
        }
    }

    /**
     * Reads one more reply on the connection that is already open, without writing a request.
     */
    public <T extends CacheEntry> String receive(Class<T> responseType) throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
        Constructor<T> responseConstructor = findConstructor(responseType, InputStream.class);
        if (responseConstructor == null) {
            return null;
        }
        try {
            T response = responseConstructor.newInstance(connection.getInputStream());
            response.read();
            response.writeToFile();
            return response.format(responseParser);
        } finally {
            if (closeAfter) {
                connection.close();
            }
        }
    }

    /**
     * Opens the connection and lets the handler run the whole exchange. IOExceptions propagate
     * after the optional close.
     */
    public void process(ExchangeHandler handler, StringCodec codec) throws IOException {
        try {
            connection.open();
            handler.handle(connection, codec);
        } finally {
            if (closeAfter) {
                connection.close();
            }
        }
    }

}
