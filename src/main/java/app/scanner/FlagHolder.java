/*
 * Holds one public, mutable boolean that callers can read and set.
 */
package app.scanner;

public class FlagHolder {
    public boolean enabled;
}
