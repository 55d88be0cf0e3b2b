package c.b.a.net;

/**
 * Abstraheer eindstation configuratie
 */
public interface EndpointConfig {
    /**
     * Vraag poortnummer op
     * 
     * @return de poort waarop geopend wordt
     */
    int getPort();

    /**
     * Vraag IP adres op
     * 
     * @return IP address, hetzij verwijzen naar host, hetzij d.m.v. nummerschema
     */
    String getHost();

    /**
     * Geef timeout in ms.
     * 
     * @return geef de time out waarde
     */
    int getTimeout();

}
