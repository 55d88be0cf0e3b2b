/*
 * Builds the payload that sends an electronic signature together with the signer's id.
 */
package app.comm.status;

public final class ElectronicSignatureRequest extends MessageRequest {
	private String signatureData, signerId;

	public ElectronicSignatureRequest(RequestContext context, String signerId, String signatureData) {
		super(MessageType2.ElectronicSignature, context, false);
		this.signerId = signerId;
		this.signatureData = signatureData;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		
		// The signer id is written before the signature data, and a record separator closes the
		// payload.
		this.appendValue("", this.signerId, builder);
		this.appendValue("", this.signatureData, builder);
		builder.append('\u001e');
		
		return builder.toString();
	}

}
