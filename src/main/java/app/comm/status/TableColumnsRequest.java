/*
 * Builds the payload that asks the server for a table's columns in an environment, with an
 * optional column filter.
 */
package app.comm.status;

public final class TableColumnsRequest extends MessageRequest {
	private String tableName;
	private String environment;
	private String columnFilter;
	
	/**
	 * Constructor populated required parameters
	 */
	public TableColumnsRequest(RequestContext context, String tableName, String environment, String columnFilter) {
		super(MessageType2.TableColumns, context, false);
		this.tableName = tableName;
		this.environment = environment;
		this.columnFilter = columnFilter;
	}

	/**
	 * Build the payload for the request
	 */
	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		
		// The order is positional: table name, environment under "ENV", then the filter.
		this.appendValue("", this.tableName, stringBuffer);
		this.appendValue("ENV", this.environment, stringBuffer);
		this.appendValue("", this.columnFilter, stringBuffer);
		
		return stringBuffer.toString();
	}
}
