package app.comm.status;

import java.util.Vector;

public final class EmailRequest extends MessageRequest {
	// parameters
	private String toAddress, ccAddress, subject, message, sender;
	private boolean isHtml, requestReceipt;
	// email addresses to send the email to
	private Vector<String> recipients;
	
	/**
	 * Constructor populated required parameters
	 */
	public EmailRequest(RequestContext context, String subject, String ccAddress, String toAddress, String sender, String message, boolean isHtml, boolean requestReceipt) {
		super(MessageType2.SendEmail, context, true);
		this.subject = subject;
		this.sender = sender;
		this.message = message;
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
		this.isHtml = isHtml;
		this.requestReceipt = requestReceipt;
		recipients = new Vector<String>();
	}

	/**
	 * Return text buffer for sending
	 */
	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		try {
			// Append the data items to the string buffer.
			this.appendValue("", this.subject, stringBuffer);
			this.appendValue("cc", this.ccAddress, stringBuffer);
			this.appendValue("", this.toAddress, stringBuffer);
			this.appendValue("", this.sender, stringBuffer);
			this.appendValue("MSG", this.message, stringBuffer);
			this.appendFlag("", this.isHtml, stringBuffer);
			this.appendFlag("", this.requestReceipt, stringBuffer);
			stringBuffer.append('\u001e');
			// NOTE: Each resolved email address follows
			for (int i=0; i<recipients.size(); i++) {
				if (i > 0) {
					stringBuffer.append(ProtocolUtil.getDelimiter());
				}
				stringBuffer.append(recipients.elementAt(i));
			}
			stringBuffer.append('\u001e');
			return stringBuffer.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Appends a resolved email address
	 */
	public void addRecipient(String address) {
		if (address != null) {
			recipients.addElement(address);
		}
	}
}
