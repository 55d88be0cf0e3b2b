/*
 * Builds the payload that asks the server for a decision table file.
 */
package app.comm.status;

public class DecisionTableRequest extends MessageRequest {	
	private String appId;
	private String tableName;
	private String environment;
	private String fileName;
	private String checksum;
	
	public DecisionTableRequest(RequestContext context,  String appId, String table, String environment, String fileName, String checksum) {
		super(MessageType2.GetDecisionTableFile, context, true);
		
		this.appId = appId;
		this.tableName = table;
		this.environment = environment;
		this.fileName = fileName;
		this.checksum = checksum;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		
		// The values are positional: application id, table name, environment, file name, then
		// checksum.
		this.appendValue("", this.appId, builder);
		this.appendValue("", this.tableName, builder);
		// The environment is the only value written with a key, "ENV"; the rest use an empty key.
		this.appendValue("ENV", this.environment, builder);
		this.appendValue("", this.fileName, builder);
		this.appendValue("", this.checksum, builder);
		
		
		return builder.toString();
	}
}
