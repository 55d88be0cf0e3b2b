/*
 * Builds the payload for a captured signature, tied to a user and a form and saved under a file
 * name.
 */
package app.comm.status;

public final class SignatureCaptureRequest extends MessageRequest {
	private String userId, formId;
	private String signatureData, fileName;
	
	public SignatureCaptureRequest(RequestContext context, String userId, String formId, String signatureData, String fileName) {
		super(MessageType2.SignatureCapture, context, true);
		this.userId = userId;
		this.formId = formId;
		this.signatureData = signatureData;
		this.fileName = fileName;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		
		// The values are positional: user id, form id, signature data, file name; unlike some
		// other requests, no record separator is added.
		this.appendValue("", this.userId, builder);
		this.appendValue("", this.formId, builder);
		this.appendValue("", this.signatureData, builder);
		this.appendValue("", this.fileName, builder);
		
		return builder.toString();
	}
}
