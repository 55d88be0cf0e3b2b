/*
 * Links six provider classes to their type keys, and toString returns the key. fromClassName
 * compares the exact class name, so a DebugDataSource resolves to DEBUG even though it extends the
 * JSON provider. Providers not listed give null.
 */
package com.obsavio.android.datasources;

public enum DataSourceType {

    DEBUG("debug", DebugDataSource.class),
    JSON("json", JsonDataSourceProvider.class),
    RWS("rws", StudioOAuthDataSource.class),
    SQL("sql", SqlDataSource.class),
    TWITTER("twitter", TwitterDataSourceProvider.class),
    XML("xml", XmlDataSourceProvider.class);

    private final String providerKey;
    private final Class<?> providerClass;

    DataSourceType(String key,
                   Class<? extends AbstractDataSourceProvider> providerClass) {

        providerKey = key;
        this.providerClass = providerClass;
    }

    Class<?> getProviderClass() {
        return providerClass;
    }

    @Override
    public String toString() {
        return providerKey;
    }

    public static DataSourceType fromClassName(String className) {

        for (DataSourceType type : DataSourceType.values()) {
            if (type.getProviderClass().getName().equals(className)) {
                return type;
            }
        }
        return null;
    }
}
