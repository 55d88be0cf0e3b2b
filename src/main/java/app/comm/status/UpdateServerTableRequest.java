package app.comm.status;

import java.util.AbstractMap;
import java.util.ArrayList;

public final class UpdateServerTableRequest extends MessageRequest {
	// construction parameters
	private String tableName, environment, key, lastModified, elementName;
	// contents of the table
	private ArrayList<AbstractMap.SimpleEntry<String, String>> entries;
	
	public UpdateServerTableRequest(RequestContext context, String tableName, String environment, String key, String lastModified, String elementName) {
		super(MessageType2.UpdateServerTable, context, false);
		this.tableName = tableName;
		this.environment = environment;
		this.key = key;
		this.lastModified = lastModified;
		this.elementName = elementName;
	}
	
	public void setEntries(ArrayList<AbstractMap.SimpleEntry<String, String>> list) {
		this.entries = list;
	}

	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		
		// append data to the string buffer, starting with visible parameters
		this.appendValue("", this.tableName, stringBuffer);
		this.appendValue("ENV", this.environment, stringBuffer);
		this.appendValue("", this.key, stringBuffer);
		this.appendValue("", this.lastModified, stringBuffer);
		this.appendValue("ELEM", this.elementName, stringBuffer);
		
		/*
		 * Supply the list of key value pairs: key and value are separated by
		 * '\u001f' and each pair ends with '\u001d'.
		 */
		if (entries != null && entries.size() > 0) {
			stringBuffer.append("");
			stringBuffer.append('^');
			
			for (AbstractMap.SimpleEntry<String, String> entry: this.entries) {
				stringBuffer.append(entry.getKey());
				stringBuffer.append('\u001f');
				stringBuffer.append(entry.getValue());
				stringBuffer.append('\u001d');
			}

			// Suffix the list with the set closure delimiter.
			stringBuffer.append('\u001e');
		}
		
		return stringBuffer.toString();	
	}
	
}
