/*
 * Holds a string value with an optional public label.
 */
package app.engine;

public class StringPair {
    private String value = null;
    public String label = null;

    public StringPair() {

    }

    public String getValue() {
        return this.value;
    }

    public StringPair(String value) {
        this.value = value;
    }

    public StringPair(String value, String item, String label) {
        this.value = value;
        this.label = label;
    }
}
