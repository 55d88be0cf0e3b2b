package app.comm.status;

import java.util.Date;
import app.util.DateUtils;

/**
 * Download File Request message structure:
 * 
 * 1st Body
 * ------------
 * 		ENV - environment
 * 		user profile
 * 		device profile
 * 		user role
 * 		organizational unit
 * 		guid
 * 		full download indicator
 * 		utc string for this posting 
 * 		number of files considered
 * 		time reference when the download is not a full download
 * 2nd Body
 * ----------
 * 		list of file names
  */
public final class DownloadRequest extends MessageRequest {
	public String environment, userName, deviceId, roleId, orgUnit, guid, utcTime;
	public String[] fileNames;
	public boolean isFullDownload;
	private String timeReference;

	public DownloadRequest(RequestContext context, String environment, String userName, String deviceId, String roleId, String orgUnit, String guid, Date currentDate, 
			boolean isFullDownload, String timeReference) {
		super(MessageType2.Download, context, true);
		this.environment = environment;
		this.deviceId = deviceId;
		this.roleId = roleId;
		this.orgUnit = orgUnit;
		this.userName = userName;
		this.guid = guid;
		this.utcTime = DateUtils.formatDate(currentDate, "");
		this.isFullDownload = isFullDownload;
		this.timeReference = timeReference;
	}
	/**
	 * Generate the buffer for sending
	 */
	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		try {
			// Append the data items to the string buffer.
			this.appendValue("ENV", environment, stringBuffer);
			this.appendValue("", userName, stringBuffer);
			this.appendValue("", deviceId, stringBuffer);
			this.appendValue("", roleId, stringBuffer);
			this.appendValue("", orgUnit, stringBuffer);
			this.appendValue("GUID", guid, stringBuffer);
			this.appendFlag("", isFullDownload, stringBuffer);
			this.appendValue("UTC", utcTime, stringBuffer);
			this.appendValue("NUM", this.fileNames == null ? "0" : Integer.toString(this.fileNames.length), stringBuffer);
			if (!isFullDownload) {
				this.appendValue("TREF", timeReference, stringBuffer);
			}
			// break off for the file names
			stringBuffer.append('\u001e');
			// file names are separated by '|'
			if (this.fileNames != null) {
				for (int i = 0; i < this.fileNames.length; i++) {
					if (i > 0) {
						stringBuffer.append('|');
					}
					stringBuffer.append(this.fileNames[i]);
				}
			}
			stringBuffer.append('\u001e');
			return stringBuffer.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
