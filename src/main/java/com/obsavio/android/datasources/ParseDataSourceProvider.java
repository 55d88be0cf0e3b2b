/*
 * Adds two properties, read from the current Parse installation, on top of the JSON provider; any
 * other name is logged and gives "".
 */
package com.obsavio.android.datasources;

import com.parse.ParseInstallation;
import com.obsavio.android.util.Logger2;

/**
 * This is just a JSON data source that provides Parse installation specific 
 * details / objects.
 *
 */
public class ParseDataSourceProvider extends JsonDataSourceProvider {
	public ParseDataSourceProvider(final DataSource context) {
		super(context);
	}

	@Override
	public String getProperty(String propertyName) {
		// Names are matched case-insensitively, and propertyName must not be null.
		if (propertyName.equalsIgnoreCase("installationObjectId")) {
			return ParseInstallation.getCurrentInstallation().getObjectId();
		}
		
		if (propertyName.equalsIgnoreCase("installtionId")) {
			return ParseInstallation.getCurrentInstallation().getInstallationId();
		}
				
		Logger2.warn("ParseDataSourceProvider", "Invalid datasource property string provided for datasource " + ParseDataSourceProvider.class.toString() + ": " + propertyName);
		
		return "";
	}
}
