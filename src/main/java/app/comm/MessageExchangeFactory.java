/*
 * Builds a MessageExchange whose host, port and timeout come from the app configuration store. It
 * is paired with a stream file transfer that reports progress to the UI and with a marked UTF-16
 * codec for formatting replies.
 */
package app.comm;

import com.brinetia.mobileclient.appmain.AppMain;

import app.net.paths.PathProvider;
import c.b.a.codec.MarkedUtf16Codec;
import c.b.a.net.FixedEndpointConfig;
import c.b.a.net.SocketConnection;
import app.transfer.StreamTransfer;
import app.transfer.UiProgressReporter;

/**
 * Constructs MessageExchange object
 */
public class MessageExchangeFactory {

    public static MessageExchange createExchange() {
        String hostname = AppMain.appRepository.configStore.getHostIp();
        // Integer.valueOf throws NumberFormatException if the configured port text is not a
        // decimal integer, e.g. "abc".
        int port = Integer.valueOf(AppMain.appRepository.configStore.getHostPort());
        int timeoutInSeconds = AppMain.appRepository.configStore.getCommTimeOut();
        // The config holds seconds and the endpoint takes milliseconds, so 30 becomes 30000.
        int timeoutMillis = timeoutInSeconds * 1000;

        // Each call builds a fresh socket connection, with closeAfter left false. PathProvider
        // serves as the FilePathResolver.
        return new MessageExchange(new SocketConnection(new FixedEndpointConfig(
                                                        hostname,
                                                        port,
                                                        timeoutMillis)),
                                   new StreamTransfer(new UiProgressReporter()),
                                   new PathProvider(), new MarkedUtf16Codec());
    }

}
