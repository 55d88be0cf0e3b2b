/*
 * Holds a named binding with an optional parsed formula and a connector; getConnectorTarget
 * returns the connector's label, or an empty string when no connector is set.
 */
package app.flow.step;

import app.engine.StringPair;
import app.formula.FormulaParser;

public class Binding {
    public String name;
    public FormulaParser formula;
    public StringPair connector;

    public Binding() {
        this.name = "";
        this.formula = null;
    }

    public String getConnectorTarget() {
        return (this.connector == null) ? "" : this.connector.label;
    }

    public Binding(final String name, final StringPair connector) {
        this.name = name;
        this.connector = connector;
        this.formula = null;
        if (connector != null) {
            connector.getValue();
        }
    }
}
