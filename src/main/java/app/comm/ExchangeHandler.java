package app.comm;

import c.b.a.codec.StringCodec;
import c.b.a.net.Connection2;

import java.io.IOException;

public interface ExchangeHandler {

    /**
     * Receives a connection already opened by MessageExchange.process; closing stays with
     * MessageExchange.
     */
    void handle(Connection2 connection,
                StringCodec receiver) throws IOException;

}
