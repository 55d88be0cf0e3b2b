/*
 * Carries a key, its value text and an optional parsed formula; the two-argument constructor
 * leaves the formula null.
 */
package app.flow.step;

import app.formula.FormulaParser;

public class KeyValueFormula {
    public String key;
    public String value;
    public FormulaParser formula;

    public KeyValueFormula() {
    }

    public KeyValueFormula(String k, String v) {
        this.key = k;
        this.value = v;
    }
}
