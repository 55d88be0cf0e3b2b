/*
 * Callback that MessageExchange.process runs on an opened connection with a codec.
 */
package app.comm;

import c.b.a.codec.StringCodec;
import c.b.a.net.Connection;

import java.io.IOException;

public interface ExchangeHandler {

    void handle(Connection connection,
                StringCodec receiver) throws IOException;

}
