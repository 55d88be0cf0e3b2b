/*
 * Holds a name and a value together with a connector. getConnectorName returns the connector's
 * label, or "" when no connector is set.
 */
package app.flow.step;

import app.engine.StringPair;
import app.marker.Marker;

public class ConnectorValue implements Marker {
	public String name; 
	public String value;
	public StringPair connector;

	public ConnectorValue() {
	}

	public String getConnectorName()
	{
		return connector == null ? "" : connector.label;
	}
	
	public ConnectorValue(String nameA, String valueA, StringPair connectorA) {
		name = nameA;
		value = valueA;
		connector = connectorA;
	}
}
