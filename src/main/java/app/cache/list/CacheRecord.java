/*
 * Holds one public, mutable string value and has no behaviour of its own.
 */
package app.cache.list;

public class CacheRecord
{
    public String value;
}
