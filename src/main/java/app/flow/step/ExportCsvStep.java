/*
 * Declares the ExportToCSV step type as an UnsupportedItem whose message is the
 * Unsupported_ExportToCSV text.
 */
package app.flow.step;

import app.marker.Messages;

public class ExportCsvStep extends UnsupportedItem
{
public ExportCsvStep(String itemId, String itemName)
{
	super(itemId, itemName);
}

@Override
public String getUnsupportedMessage()
{
	return Messages.getMessage(0, "Unsupported_ExportToCSV");
}

@Override
public String getTypeName()
{
	return "ExportToCSV";
}
}
