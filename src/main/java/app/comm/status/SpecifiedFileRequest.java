package app.comm.status;

public final class SpecifiedFileRequest extends MessageRequest {
	private String fileName = "";
	
	public SpecifiedFileRequest(RequestContext context, String fileName) {
		super(MessageType2.GetSpecifiedFile, true, context, true);
		this.fileName = fileName;
	}
	
	/* 
	 * this packet names the requested file explicitly 
	 */
	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		try {
			// the file name is delimited like all values
			this.appendValue("", this.fileName, stringBuffer);
			
			return stringBuffer.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
