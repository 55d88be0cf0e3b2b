/*
 * Requests a table update: its body holds the table name, column list, row filter and final flag,
 * and the parent then appends the environment, parameters and extras.
 */
package app.comm.status;

import java.util.Map;

public final class TableUpdateRequest extends ParameterizedRequest {
	/**
	 * These empty defaults are overwritten in the constructor, possibly with null.
	 */
	private String tableName = new String();
	private String columnList = new String();
	private String rowFilter = new String();
	private boolean isFinal;
	
	public TableUpdateRequest(RequestContext context, String tableName, String environment, String columnList, String rowFilter, boolean isFinal, String[] parameters, Map<String, String> extras) {
		super(MessageType2.RequestTableUpdate, context, environment, parameters, extras);
		
		this.tableName = tableName;
		this.columnList = columnList;
		this.rowFilter = rowFilter;
		this.isFinal = isFinal;
	}
	
	@Override
	protected void appendBody(StringBuilder builder) {
		// This runs first inside the parent's buildPayload, so these values lead the payload.
		this.appendValue("", this.tableName, builder);
		this.appendValue("", this.columnList, builder);
		this.appendValue("", this.rowFilter, builder);
		
		// The final flag is the last body value before the parent's environment value.
		this.appendFlag("", this.isFinal, builder);
	}
}
