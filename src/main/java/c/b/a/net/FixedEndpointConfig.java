package c.b.a.net;

/**
 * Values are fixed at construction and not checked. A negative timeout or out-of-range port only
 * fails when the socket uses them.
 */
public class FixedEndpointConfig implements EndpointConfig {
    private final String host;

    private final int port;

    private final int timeout;

    /**
     * Instantieer een vaste eindstation configuratie.
     * 
     * @param pHost
     *            de host
     * 
     * @param pPort
     *            de te gebruiken poort
     * 
     * @param pTimeout
     *            de gebruikte time-out
     */
    public FixedEndpointConfig(String pHost, int pPort, int pTimeout) {
        super();
        this.host = pHost;
        this.port = pPort;
        this.timeout = pTimeout;
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public int getTimeout() {
        return this.timeout;
    }

    @Override
    public String getHost() {
        return this.host;
    }
}
