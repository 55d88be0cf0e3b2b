package c.b.a.stream;

import app.cache.list.StorageLocation;

import java.io.InputStream;

/**
 * Abstraheer een data source voor toegang naar de data.
 */
public interface StreamSource {
    /**
     * Geef de naam van de data
     * 
     * @return de naam
     */
    String getName();

    /**
     * Geef metadata van data.
     * 
     * @return geef metadata
     */
    StorageLocation getMetadata();

    /**
     * Geef grootte van data
     * 
     * @return datagrootte
     */
    int getSize();

    /**
     * Geef type van data
     * 
     * @return het type
     */
    String getType();

    /**
     * Geef inputstream van data
     * 
     * @return geef inputstream van data
     */
    InputStream getInputStream();

    /**
     * Lees data
     */
    void read();
}
