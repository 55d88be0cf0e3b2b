package app.login;

import app.cache.list.SessionTracer.TraceCategory;
import app.cache.list.StorageLocation;
import app.comm.status.LogPaymentRequest;
import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.scanner.FileStorage;
import app.marker.Messages;
import app.util.ByteHolder;
import app.util.IntHolder;
import app.util.NumberFormatter;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

/**
 * Manages the transaction queue files and sends the records stored in the
 * main transaction queue.
 */
public final class TransRecordQueue {
	/**
	 * Queue file names, one for each queue allowed.
	 */
	private static final String[] queueFiles = new String[] {
		"main.out",		// queue 0 - main file
		"queue1.out",	// queue 1 - temporary file
		"queue2.out",	// queue 2 - temporary file
		"queue3.out",	// queue 3 - temporary file
		"queue4.out",	// queue 4 - temporary file
		"queue5.out",	// queue 5 - temporary file
		"queue6.out",	// queue 6 - temporary file
		"queue7.out",	// queue 7 - temporary file
		"queue8.out",	// queue 8 - temporary file
		"queue9.out",	// queue 9 - temporary file
		"queue10.out",	// queue 10 - temporary file
	};

	/**
	 * The file stream that is open on the currently selected queue.
	 */
	private RandomAccessFile file;

	/**
	 * Position of the file pointer within this file.
	 */
	private long filePosition = 0;

	/**
	 * The status of the last server call made by this object.
	 */
	private ServerStatus lastStatus;

	/**
	 * Build the full record header (length, time stamps and GUID) for the
	 * given header fields.
	 * @param textField header fields separated by '|'
	 * @param record receives the formatted header
	 * @param guid GUID for the record, or null to generate one
	 * @return true if every header field contains a colon, otherwise false
	 */
	private boolean buildRecordHeader(String textField, StringHolder record, String guid) {
		record.value = "";
		boolean retCode = false;
		if (!StringUtils.isEmpty(textField)) {
			retCode = true;
			// ensure every part contains a colon
			int i = 0;
			String[] parts = StringUtils.splitByChar(textField, '|');
			while (i < parts.length) {
				int indx = parts[i].indexOf(':');
				// An empty part is allowed, so a trailing '|' passes the check. A part whose colon
				// is at position 0 has no name and fails.
				if (indx > 0 || parts[i].length() < 1) {
					i++;
				} else {
					retCode = false;
					break;
				}
			}
			Date dtNow = new Date();
			if (guid == null) {
				guid = Services.fileOptions.newGuid("N");
			}
			StringBuffer sb = new StringBuffer();
			sb.append("UTC:").append(Services.dateFormatter.formatUtcStamp(dtNow)).append("|LOCTM:").append(
				Services.dateFormatter.formatLocalStamp(dtNow)).append("|GUID:").append(guid).append('|').append(
				textField);

			// The record is built even when a part lacks a colon. Callers must check the return
			// value before writing it.
			record.value = sb.toString();

			try {

				// HDRLEN is the UTF-16LE byte length of everything after the "0HDRLEN:nnn|"
				// prefix, padded to at least three digits. For example, 180 characters give 360
				// bytes and the value "360". readTransRecord reads a fixed 12-character prefix, so
				// it relies on this value having exactly three digits.
				String newHdr = NumberFormatter.formatInt(record.value.getBytes("UTF-16LE").length, "000");
				// The leading '0' is the send marker. Unsent records start with '0', and
				// sendRecords overwrites it with '1' once the server has taken the record.
				record.value = new StringBuffer().append("0").append("HDRLEN").append(':').append(newHdr).append('|').append(
					sb).toString();
			} catch (Exception e) {
			}
		}
		return retCode;
	}

	/**
	 * Process a record of type 'M' (mark record).
	 * @param session clientSession
	 * @param record record to be sent
	 */
	private void sendMarkRecord(ClientSession session, String record) {
		ArrayList<String> response = new ArrayList<String>();
		String[] parts = StringUtils.splitByChar(record, ProtocolUtil.getDelimiter());
		int idx = 0;
		// The record needs at least three delimiter-separated fields in this order.
		String unitJobId = parts[idx++];
		String macId = parts[idx++];
		String macType = parts[idx++];

		try {
			lastStatus = AppMain.appRepository.client.markNotification( unitJobId, macId, macType, response);
			if (lastStatus == ServerStatus.ErrorReply) {
				session.logEntry(response.size() > 0 ? response.get(0) : lastStatus.getCode(),
					StringUtils.formatString(Messages.getText("ItemError"), "MarkNotification"));
			}
		} catch (Exception tte) {
			lastStatus = ServerStatus.ClientProcessError;
			if (!StringUtils.isEmpty(tte.getMessage())) {
				session.logMessage(tte.getMessage());
			}
		}
	}

	/**
	 * Process a record of type 'S' (Send record).
	 * @param session clientSession
	 * @param record record to be sent
	 */
	private void sendSendRecord(ClientSession session, String record) {
		ArrayList<String> response = new ArrayList<String>();
		String[] parts = StringUtils.splitByChar(record, ProtocolUtil.getDelimiter());
		int idx = 0;
		// The record needs at least nine delimiter-separated fields in this order. Fewer fields
		// throw ArrayIndexOutOfBoundsException.
		String unitJobId = parts[idx++];
		String macId = parts[idx++];
		String macType = parts[idx++];
		String dynamic = parts[idx++];
		// Any non-empty value other than exactly "false" sets the flag; for example, "1" and
		// "False" both give true.
		boolean dflag = !StringUtils.isEmpty(dynamic) && !dynamic.equals("false") ? true : false;
		String msgId = parts[idx++];
		String userName = parts[idx++];
		String displayName = parts[idx++];
		String fString = parts[idx++];
		String skey = parts[idx++];

		try {
			lastStatus = AppMain.appRepository.client.sendNotification(unitJobId, macId, macType, dflag, msgId, userName,
				displayName, fString, skey, response);
			if (lastStatus == ServerStatus.ErrorReply) {
				session.logEntry(response.size() > 0 ? response.get(0) : lastStatus.getCode(),
					StringUtils.formatString(Messages.getText("ItemError"), "SendNotification"));
			}
		} catch (Exception tte) {
			lastStatus = ServerStatus.ClientProcessError;
			if (!StringUtils.isEmpty(tte.getMessage())) {
				session.logMessage(tte.getMessage());
			}

		}
	}

	/**
	 * Move records from a source transaction queue to a destination queue.
	 * @param fromIndex 0-based transaction queue index to move records from
	 * @param toIndex 0-based transaction queue index to move records to
	 * @return true if successful, otherwise false
	 */
	public boolean moveRecords(ClientSession session, int fromIndex, int toIndex) {
		// The casts keep only the low eight bits before the range checks in moveQueueRecords; for
		// example, 257 becomes 1 and 256 becomes 0.
		return this.moveQueueRecords(session, (byte) fromIndex, (byte) toIndex);
	}

	/**
	 * Move records from a temporary queue file to the main queue file.
	 * @return true if successful, otherwise false
	 */
	public boolean moveTransRecordsToMain(ClientSession session, int fromIndex) {
		IntHolder count = new IntHolder();
		boolean retCode;
		try {
			// The main queue 0 is excluded as a source. An invalid index leaves retCode false, so
			// nothing is moved, and the display line is still refreshed below.
			if (fromIndex >= 1 && fromIndex <= queueFiles.length - 1) {
				retCode = true;
			} else {
				session.tracer.traceFormatted(TraceCategory.File, "MoveTransRecordsToMain: invalid queue file index %d", fromIndex);
				retCode = false;
				fromIndex = 1;
			}

			if (retCode) {
				String srcFname = queueFiles[fromIndex];
				if (!FileStorage.fileExists(srcFname, StorageLocation.OTHER)) {
					session.tracer.traceFormatted(TraceCategory.Application, "MoveTransRecordsToMain: source file %s not found",
						srcFname);
					// A missing source file counts as success because there is nothing to move.
					return retCode;
				}
			}

			if (retCode)
				retCode = transferRecords(session, fromIndex, 0);

			if (retCode)
				retCode = countTransRecords(session, 0, '0', count);
			if (retCode) {
				session.pendingCount = count.value;
			}
		} catch (Exception ex) {
			session.tracer.traceFormatted(TraceCategory.Operations, "MoveTransRecordsToMain Exception: %s", ex.toString());
			retCode = false;
		}
		// rowLimit is shown as five digits, for example 42 as "00042".
		session.hostSetField(1, StringUtils.formatInt("{0:00000}", session.pendingCount));
		return retCode;
	}

	/**
	 * Open the transaction file stream, and seek to the end so that new records
	 * are appended to the queue.
	 * @param index 0-based file index in queueFiles array
	 * @return true if successful, otherwise false
	 */
	private boolean openTransFile(int index) {
		boolean retCode = this.openQueueFile(index);
		if (retCode) {
			try {
				// This positions the pointer at the end so the next write appends.
				filePosition = file.length();
				file.seek(filePosition);
			} catch (IOException e) {
				AppMain.appRepository.tracer.traceFormatted(TraceCategory.Operations, "OpenTransFile Exception: %s", e.toString());
				this.closeTransFile();
				retCode = false;
			}
		}
		return retCode;
	}

	/**
	 * Process a record of type 'E' (Email record).
	 * @param session clientSession
	 * @param record record to be sent
	 */
	private void sendEmailRecord(ClientSession session, String record) {
		ArrayList<String> response = new ArrayList<String>();
		String[] parts = StringUtils.splitByChar(record, ProtocolUtil.getDelimiter());
		int idx = 0;

		// The record needs at least eight delimiter-separated fields in this order.
		String unitJobId = parts[idx++];
		String scrItem = parts[idx++];
		String scrEnv = parts[idx++];
		String dynamic = parts[idx++];
		String description = parts[idx++];
		String eMailMsg = parts[idx++];
		String bwait = parts[idx++];
		String filesToAttach = parts[idx++];
		// Any non-empty value other than exactly "false" sets these flags.
		boolean dflag = !StringUtils.isEmpty(dynamic) && !dynamic.equals("false") ? true : false;
		boolean waitFlag = !StringUtils.isEmpty(bwait) && !bwait.equals("false") ? true : false;
		String[] filenames = null;
		if (!StringUtils.isEmpty(filesToAttach)) {
			// Attachment names are separated by ';'. An empty field means no attachments.
			filenames = StringUtils.splitByChar(filesToAttach, ';');
		}

		ArrayList<String> fileList = new ArrayList<String>();

		if (filenames != null) {
			for (int i = 0; i < filenames.length; i++) {
				fileList.add(filenames[i]);
			}
		}

		ArrayList<String> newFileList = new ArrayList<String>();

		if (session.attachFiles) {
			// Files under the local path are passed by name; other files are
			// uploaded first.
			String _LocPath = session.configStore.getLocalFilePath(), _remPath = "";
			if (session.useLocalPaths && StringUtils.isEmpty(_LocPath)) {
				_LocPath = session.defaultPath;
			}
			if (StringUtils.isEmpty(session.configStore.getRepositoryPath())) {
				_remPath = session.defaultPath;
			}

			for (int i = 0; i < fileList.size(); i++) {
				// Backslashes become '/' so that the split below finds the directory with either
				// separator.
				String filenm = StringUtils.replace(fileList.get(i), "\\", "/");
				int j = filenm.lastIndexOf("/");
				String semailDir = "";
				String semailFname = filenm;

				if (j > -1) {
					semailFname = filenm.substring(j + 1);
					semailDir = filenm.substring(0, j);
				}
				// Files under the local path are sent by name only. Other files are uploaded
				// first, and their full path is sent if the upload does not return OK.
				if (session.useLocalPaths && filenm.startsWith(_LocPath)) {
					newFileList.add(semailFname);
				} else {
					ServerStatus dcFtpUploadStatus = ServerStatus.ClientProcessError;
					dcFtpUploadStatus = session.client.sendFile(semailFname, semailDir, true, response,
						StorageLocation.LOCAL);
					if (dcFtpUploadStatus == ServerStatus.OK) {
						newFileList.add(semailFname);
					} else {
						newFileList.add(filenm);
					}
				}
			}
		} else {
			newFileList = fileList;
		}

		StringBuilder messageId = new StringBuilder();

		lastStatus = session.client.sendEmail(unitJobId, description, eMailMsg, scrItem, scrEnv, dflag, waitFlag,
			newFileList, messageId, response);

		if (lastStatus != ServerStatus.OK) {

			session.tracer.traceFormatted(TraceCategory.Comm, "UploadFile.SendRecords(): Email message status: %s, %s",
				StatusMessages.getStatusDetail(lastStatus), messageId.toString());
		}
	}

	/**
	 * Move records from a source transaction queue to a destination queue.
	 * Both indexes must refer to temporary queues (1 to 10).
	 * @param sourceIndex 0-based transaction queue index to move records from
	 * @param destIndex 0-based transaction queue index to move records to
	 * @return true if successful, otherwise false
	 */
	private boolean moveQueueRecords(ClientSession session, byte sourceIndex, byte destIndex) {
		byte fileIndex;

		if (sourceIndex == destIndex) {
			return true;
		}

		boolean retCode = false;
		try {
			boolean flag = false;
			// Only the temporary queues 1 to 10 are accepted at either end, so the main queue is
			// never a source or a destination here.
			if (sourceIndex >= 1 && sourceIndex <= queueFiles.length - 1) {
				flag = true;
				fileIndex = sourceIndex;
			} else {
				session.tracer.traceFormatted(TraceCategory.File, "MoveTransRecordsToTemp: invalid source index %d", sourceIndex);
				flag = false;
				fileIndex = 1;
			}
			if (flag) {
				if (destIndex < 1 || destIndex > queueFiles.length - 1) {
					session.tracer.traceFormatted(TraceCategory.File, "MoveTransRecordsToTemp: invalid dest index %d", destIndex);
					flag = false;
					destIndex = 1;
				}
			} else {
				destIndex = 1;
			}

			if (flag) {
				String srcFname = queueFiles[sourceIndex];
				if (!FileStorage.fileExists(srcFname, StorageLocation.OTHER)) {
					session.tracer.traceFormatted(TraceCategory.Application, "MoveTransRecordsToTemp: source file %s not found",
						srcFname);
					// A missing source file counts as success because there is nothing to move.
					return flag;
				}
			}

			if (flag) {
				retCode = transferRecords(session, fileIndex, destIndex);
			} else {
				retCode = false;
			}

		} catch (Exception ex) {
			session.tracer.traceFormatted(TraceCategory.Operations, "MoveTransRecordsToTemp Exception: %s", ex.toString());
		}
		return retCode;
	}

	public boolean transferRecords(ClientSession session, int sourceIndex, int destIndex) {
		if (sourceIndex == destIndex) {
			return true;
		}

		boolean retCode = openQueueFile(sourceIndex);
		BufferedOutputStream outStream = null;
		ByteHolder recordHdr = new ByteHolder();
		ByteHolder recordData = new ByteHolder();

		if (retCode) {
			try {
				String destFname = queueFiles[destIndex];
				// Passing true opens the destination for appending, so its existing records stay
				// ahead of the moved ones. Markers are copied as read, so sent records stay marked
				// sent.
				outStream = new BufferedOutputStream(new FileOutputStream(FileStorage.getFullPath(session, destFname, StorageLocation.OTHER),
					true));

				// The loop ends at end of file, where the header comes back null, or when a read
				// returns false.
				while ((retCode = readTransRecord(session, recordHdr, recordData)) && recordHdr.data != null) {
					outStream.write(recordHdr.data, 0, recordHdr.data.length);
					if (recordData.data != null) {
						outStream.write(recordData.data, 0, recordData.data.length);
					}
				}
			} catch (Exception ex) {
				session.tracer.traceFormatted(TraceCategory.Operations, "MoveTransRecords Exception: %s", ex.toString());
				retCode = false;
			}

		}

		closeTransFile();

		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				retCode = false;
			}
		}

		if (retCode) {
			// The source file is deleted only when no exception was raised while copying.
			deleteTransFile(session, sourceIndex);
		}

		return retCode;
	}

	/**
	 * Opens a file stream for the transaction queue with the given index.
	 * @param index 0-based file index in queueFiles array
	 * @return true if successful, otherwise false
	 */
	private boolean openQueueFile(int index) {
		boolean retCode = false;
		try {
			// Only one queue file is open at a time, so opening a queue closes the previous one.
			this.closeTransFile();
			String fname = queueFiles[index];
			try {
				// Mode "rw" creates the file if it is missing, so opening an absent queue gives an
				// empty file rather than a failure.
				file = new RandomAccessFile(FileStorage.getFullPath(AppMain.appRepository, fname, StorageLocation.OTHER), "rw");

				retCode = file != null ? true : false;
			} catch (FileNotFoundException e) {
				retCode = false;
			}

			if (retCode) {
				filePosition = 0;
			}
		} catch (Exception ex) {
			AppMain.appRepository.tracer.traceFormatted(TraceCategory.Operations, "OpenTransFile Exception: %s", ex.toString());
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				file = null;
			}
			retCode = false;
		}
		return retCode;
	}

	/**
	 * Read one record from the transaction file.
	 * @param recordHdr ByteHolder to receive the record header bytes
	 * @param recordData ByteHolder to receive the record data bytes
	 * @return true if successful, otherwise false
	 */
	private boolean readTransRecord(ClientSession session, ByteHolder recordHdr, ByteHolder recordData) {
		recordHdr.data = null;
		recordData.data = null;

		if (this.file == null) {
			session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: fileStream == null");
			return false;
		}

		// read in the HDRLEN portion of the header
		int len = 0;
		try {
			// At end of file this returns true with both holders null. Callers treat a null header
			// as the end of the queue, not as an error.
			if (file.getFilePointer() == file.length()) {
				return true;
			}

			filePosition = file.getFilePointer();
			// The prefix "0HDRLEN:000|" is 12 characters, which is 24 bytes in UTF-16LE. This read
			// therefore ends just past the '|', and the next read starts at "UTC:".
			len = StringUtils.byteLength("UTF-16LE", StringUtils.format("0{0}{1}000{2}", "HDRLEN", String.valueOf(':'),
				String.valueOf('|')));

			byte[] hzip = new byte[len];
			String zip = "";
			if (this.file.read(hzip, 0, hzip.length) != len) {
				session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: header length read mismatch");
				return false;
			}
			try {
				zip = new String(hzip, 0, hzip.length, "UTF-16LE");
			} catch (Exception ex) {
			}

			int idx = StringUtils.lastIndexOfString(zip, "HDRLEN");
			if (idx <= 0) {
				session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: header length value not found");
				return false;
			}
			idx += ("HDRLEN".length() + 1);
			// extract the actual header length value
			int indx = 0;
			String sVal = zip.substring(idx);
			while (Character.isDigit(sVal.charAt(indx))) {
				indx++;
			}

			if (indx <= 0) {
				session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: zero header length chars found");
				return false;
			}

			String lenHdr = zip;
			len = Integer.parseInt(StringUtils.substringLength(zip, idx, indx));
			hzip = new byte[len];
			zip = "";

			if (this.file.read(hzip, 0, hzip.length) != len) {
				session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: header length read mismatch");
				return false;
			}
			try {
				zip = new String(hzip, 0, hzip.length, "UTF-16LE");
			} catch (Exception ex) {
			}
			idx = StringUtils.lastIndexOfString(zip, "DATALEN");
			if (idx <= 0) {
				session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: error locating datalength record value");
				return false;
			}

			idx += ("DATALEN".length() + 1);
			// extract the actual datalen value
			indx = 0;
			sVal = zip.substring(idx);
			// The bound check is needed because a record with no data has no '|' after the DATALEN
			// digits.
			while (indx < sVal.length() && Character.isDigit(sVal.charAt(indx))) {
				indx++;
			}

			if (indx <= 0) {
				session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: zero datalength chars found");
				return false;
			}

			int dataLen = Integer.parseInt(StringUtils.substringLength(zip, idx, indx));

			recordData.data = new byte[dataLen];
			if (dataLen > 0) {
				if (this.file.read(recordData.data, 0, recordData.data.length) != dataLen) {
					session.tracer.traceIf(TraceCategory.File, "ReadTransRecord: dataLen mismatch with bytes read");
					return false;
				}
			}

			// The stored header is both parts re-encoded, so its byte length equals the bytes read
			// before the data. sendRecords relies on this when it seeks back to the record start.
			String zhdr = lenHdr + zip;
			recordHdr.data = new byte[StringUtils.byteLength("UTF-16LE", zhdr)];
			try {
				recordHdr.data = zhdr.getBytes("UTF-16LE");
			} catch (Exception ex) {
			}

		} catch (IOException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Send a host output record (any record type without its own handler).
	 * Server status can be obtained by reading lastStatus.
	 * @return false if the header is missing a required value, else true
	 */
	private boolean sendOutputRecord(ClientSession session, ParsedLogin parsedLogin, ArrayList<String> hdrLines,
		String outputTxt) {
		String host = findHeaderValue(hdrLines, "HOST");
		if (StringUtils.isEmpty(host)) {
			reportError(session, Messages.getText("RecInMainQWOHost"));
			return false;
		}

		String scrItem = findHeaderValue(hdrLines, "SN");
		if (StringUtils.isEmpty(scrItem)) {
			reportError(session, Messages.getText("RecInMainQWOScrName"));
			return false;
		}
		String trefID = findHeaderValue(hdrLines, "TREF");
		// TREF is optional; when it is missing, an empty string is passed.
		lastStatus = session.client.sendOutput(parsedLogin.password, scrItem, parsedLogin.user,
			parsedLogin.instance, parsedLogin.company, host, String.valueOf(session.getSequence()), outputTxt,
			parsedLogin.role, trefID);

		if (lastStatus != ServerStatus.OK) {
			session.tracer.traceFormatted(TraceCategory.Comm, "UploadFile.SendRecords(): Output message status: %s",
				StatusMessages.getStatusDetail(lastStatus));
		}
		// Returns true whatever the server status. sendRecords decides from lastStatus whether to
		// mark the record sent.
		return true;
	}

	/**
	 * Delete the local data file for a transaction queue.
	 * @param index 0-based index to the local data queue file to delete
	 * @return always true
	 */
	public boolean deleteTransFile(ClientSession session, byte index) {
		return this.deleteTransFile(session, (int) index);
	}

	/**
	 * Delete the local data file for a transaction queue.
	 * @param index 0-based index to the local data queue file to delete
	 * @return always true
	 */
	public boolean deleteTransFile(ClientSession session, int index) {
		try {
			if (this.file != null) {
				this.file.close();
			}
			FileStorage.deleteFile(queueFiles[index], StorageLocation.OTHER);
		} catch (Exception ex) {
			session.tracer.traceFormatted(TraceCategory.Operations, "DeleteTransFile Exception: %s", ex.toString());
		}
		// Deleting the main queue removes all pending records, so the counter is reset to match.
		if (index == 0) {
			session.pendingCount = 0;
			session.hostSetField(1, StringUtils.formatInt("{0:00000}", session.pendingCount));
		}
		return true;
	}

	/**
	 * Closes the current open data file stream for the transaction queue.
	 */
	private void closeTransFile() {
		if (this.file != null) {
			try {
				this.file.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The handle is dropped even if close fails, so the next open always starts from a
				// new stream.
				file = null;
			}

		}
		this.filePosition = 0;

	}

	/**
	 * Append a record to a transaction queue file.
	 * @param index 0-based index of the queue file
	 * @param headerRecord header fields of the record
	 * @param bytes record data text
	 * @param trefID GUID for the record header, or null to generate one
	 * @return true if successful, otherwise false
	 */
	public boolean updateTransRecordText(ClientSession session, int index, String headerRecord, String bytes,
		String trefID) {
		boolean retCode = false;

		try {
			retCode = updateTransRecord(session, index, headerRecord, bytes.getBytes("UTF-16LE"), trefID);
		} catch (Exception e) {
		}

		return retCode;

	}

	/**
	 * Append a record to a transaction queue file.
	 * @param index 0-based index of the queue file
	 * @param headerRecord header fields of the record
	 * @param bytes record data bytes
	 * @param trefID GUID for the record header, or null to generate one
	 * @return true if successful, otherwise false
	 */
	public boolean updateTransRecord(ClientSession session, int index, String headerRecord, byte bytes[], String trefID) {
		boolean retCode = false;
		StringHolder formattedHeader = new StringHolder();

		try {
			if (this.file != null) {
				session.tracer.traceIf(TraceCategory.File, "UpdateTransRecord: filestream != null");
				this.closeTransFile();
			}
			this.openTransFile(index);

			if (this.file == null) {
				session.tracer.traceIf(TraceCategory.File, "UpdateTransRecord: filestream == null");
				retCode = false;

			} else {

				// DATALEN is appended directly, so headerRecord must already end with '|' or be
				// empty. The length is counted in bytes, not characters.
				headerRecord = StringUtils.format("{0}{1}{2}{3}", headerRecord, "DATALEN", String.valueOf(':'),
					String.valueOf(bytes.length));
				// With no data the header ends at the DATALEN digits and has no closing '|'.
				if (bytes.length > 0) {
					headerRecord += "|";
				}
				retCode = buildRecordHeader(headerRecord, formattedHeader, trefID);

				if (retCode) {
					byte[] buffer;
					buffer = formattedHeader.value.getBytes("UTF-16LE");
					file.write(buffer, 0, buffer.length);
					file.write(bytes, 0, bytes.length);
				}
			}
		} catch (Exception ex) {
			session.tracer.traceFormatted(TraceCategory.Operations, "AddTransRecord Exception: %s", ex.toString());
			retCode = false;
		} finally {
			// Each append opens and closes the file, so no handle stays open between calls.
			if (this.file != null) {
				this.closeTransFile();
			}
		}

		// Update the pending transactions counter if this is the main file
		if (retCode && index == 0) {
			session.pendingCount++;
			session.hostSetField(1, StringUtils.formatInt("{0:00000}", session.pendingCount));
		}
		return retCode;
	}

	/**
	 * Find the number of records in a transaction queue file having a given
	 * marker. The numberOfRecords parameter value will equal the number of
	 * records in the data file that have the specified marker.
	 * @param index 0-based index to the queue file to search
	 * @param searchChar Marker character (mark number) to look for, or '*'
	 * to count every record
	 * @param numberOfRecords (Output parameter) number of records having the
	 * specified marker
	 * @return true if successful, otherwise false
	 */
	public boolean countTransRecords(ClientSession session, int index, char searchChar, IntHolder numberOfRecords) {
		boolean retCode = false;
		numberOfRecords.value = 0;
		try {
			if (this.file != null) {
				session.tracer.traceIf(TraceCategory.File, "CountTransRecords: fileStream != null");
				this.closeTransFile();
			}

			retCode = this.openQueueFile(index);
			if (retCode) {
				ByteHolder recordHeader = new ByteHolder();
				recordHeader.data = null;

				ByteHolder recordData = new ByteHolder();
				recordData.data = null;

				boolean stopScan = false;

				// readTransRecord returns true with a null header at end of file, so retCode stays
				// true when the scan ends normally.
				while (!stopScan && (retCode = readTransRecord(session, recordHeader, recordData))) {
					if (recordHeader.data != null) {

						if (searchChar == '*') {
							numberOfRecords.value++;
						} else {
							//Get the string format
							String hdr = new String(recordHeader.data, 0, recordHeader.data.length, "UTF-16LE");

							// The first header character is the marker: '0' for unsent, '1' for
							// sent.
							if (hdr.charAt(0) == searchChar) {
								numberOfRecords.value++;
							}
						}
					} else {
						stopScan = true;
					}
				}
				if (!retCode) {
					session.tracer.traceIf(TraceCategory.File, "CountTransRecords: ReadTransRecord returned false");
				}
			}
		} catch (Exception ex) {
			session.tracer.traceFormatted(TraceCategory.Operations, "CountTransRecords Exception: %s", ex.toString());
			retCode = false;
		}
		this.closeTransFile();
		return retCode;
	}

	/**
	 * Searches a list of strings to find the name of a specific header element
	 * and return the value of that element. For example, given the value
	 * "HOST" for the headerField parameter, the headerData ArrayList might
	 * contain the value { HOST:HOST1|SN:SCR_1 }, and the string value "HOST1"
	 * would be returned. If the header field is missing or has no value, an
	 * empty string is returned.
	 * @param headerLines ArrayList of strings containing information from which
	 * to retrieve values
	 * @param headerField String specifying the name of the element to return
	 * @return String containing the value of the header element
	 */
	private String findHeaderValue(ArrayList<String> headerLines, String headerField) {
		int i = 0;
		String hval = "";

		while (i < headerLines.size()) {
			hval = headerLines.get(i);
			// The first line whose name matches wins. The name must be followed directly by ':'.
			if (hval.startsWith(headerField + String.valueOf(':'))) {

				break;
			} else {
				i++;
				hval = "";

			}
		}
		if (StringUtils.isEmpty(hval)) {
			return "";
		} else {
			String[] parts = StringUtils.splitByChar(hval, ':');
			String[] part = StringUtils.splitByChar(hval, ':');
			// Only the text between the first and second colon is returned, so a value that
			// contains ':' is cut short.
			if (StringUtils.lastIndex(part, 0) < 1) return "";
			else return part[1];
		}
	}

	/**
	 * Process the values in the header list to form the values needed for
	 * making the function call or sending the host output. The values are
	 * stored in the given ParsedLogin object.
	 * @param headerData List of strings containing header data produced from a
	 * header string
	 * @return null if the header data processed successfully, otherwise a
	 * string describing the state of the header data
	 */
	private String parseRecordHeader(ArrayList<String> headerData, ParsedLogin location) {
		String sLogtyp = findHeaderValue(headerData, "TYPE");
		if (StringUtils.isEmpty(sLogtyp)) {
			return Messages.getText("RecInMainQWOType");
		}
		// Only the first character of TYPE selects the handler in sendRecords.
		location.separator = sLogtyp.charAt(0);

		location.user = findHeaderValue(headerData, "SITM");
		if (StringUtils.isEmpty(location.user)) {
			return Messages.getText("RecInMainQWOScrItem");
		}
		location.password = findHeaderValue(headerData, "GUID");
		if (StringUtils.isEmpty(location.password)) {
			// A record without a GUID gets a newly generated one each time it is parsed.
			location.password = Services.fileOptions.newGuid("N");
		}

		location.company = findHeaderValue(headerData, "SENV");
		if (StringUtils.isEmpty(location.company)) {
			return Messages.getText("RecInMainQWOScrEnv");
		}
		location.instance = findHeaderValue(headerData, "SVER");
		if (StringUtils.isEmpty(location.instance)) {
			return Messages.getText("RecInMainQWOScrVer");
		}
		location.role = findHeaderValue(headerData, "SPRO");
		if (StringUtils.isEmpty(location.role)) {
			return Messages.getText("RecInMainQWOPromoLevel");
		}

		return null;
	}

	/**
	 * Close the data file and display an error.
	 * @param errString String to display
	 */
	private void reportError(ClientSession session, String errString) {
		// In commMode 3 a plain message is shown instead of an error box.
		if (session.commMode == 3) {
			session.addErrorLine(errString);
		} else {
			session.logEntry(errString, Messages.getText("ProgramName"));
		}
		// After an error the queue file is closed, so callers return right after reporting.
		this.closeTransFile();
		session.hostSetField(0, "");
	}

	/**
	 * Send the records in the main transaction queue.
	 * @return true if successful, otherwise false
	 */
	public boolean sendRecords(ClientSession session) {
		String dataText;
		ByteHolder recordHeader = new ByteHolder();
		ByteHolder recordData = new ByteHolder();
		ParsedLogin parsedLogin = new ParsedLogin();

		// Records stay queued until a user is logged in.
		if (!session.isUserLoggedIn()) {
			return true;
		}

		// With nothing pending, the main queue is not opened.
		if (session.pendingCount == 0) {
			return true;
		}

		try {
			if (!this.openQueueFile(0)) {
				this.reportError(session, Messages.getText("OpenOutputFailure"));
				return false;
			}

			// Two bytes, the UTF-16LE width of the marker character. Skipping them makes the
			// header text start at "HDRLEN".
			int dataLenBytes = StringUtils.byteLength("UTF-16LE", String.valueOf('0'));
			session.hostSetField(0, Messages.getText("CommMsgOutput"));
			int initRowLimit = session.pendingCount;
			int counter = 0;
			// rowLimit counts unsent records in the main queue. The loop stops once that many '0'
			// records have been marked, not at end of file.
			while (session.pendingCount > 0) {
				// This is the percentage of the starting count done so far; for example, counter 3
				// of 12 gives 25.
				Services.logger.setProgress((int) ((double) counter / initRowLimit * 100.0));
				counter++;
				if (!this.readTransRecord(session, recordHeader, recordData)) {
					this.reportError(session, Messages.getText("ProblemReadingMainQ"));
					return false;
				}
				// Comparing the first byte works because '0' in UTF-16LE is 0x30 followed by 0x00.
				// Records already marked '1' are skipped and do not lower rowLimit.
				if (recordHeader.data[0] == '0') {
					String headertxt = new String(recordHeader.data, dataLenBytes, recordHeader.data.length
						- dataLenBytes, "UTF-16LE");

					dataText = new String(recordData.data, 0, recordData.data.length, "UTF-16LE");
					ArrayList<String> hdrLines = new ArrayList<String>();
					StringUtils.splitIntoList(headertxt, '|', hdrLines);

					String errorMsg = parseRecordHeader(hdrLines, parsedLogin);
					if (errorMsg != null) {
						this.reportError(session, errorMsg);
						return false;
					} else {
						switch (parsedLogin.separator) {
							case 'E' :
								this.sendEmailRecord(session, dataText);
								break;
							case 'F' :
								if (!this.sendParentRecord(session, parsedLogin, hdrLines, dataText)) {
									return false;
								}
								break;
							case 'M' :
								this.sendMarkRecord(session, dataText);
								break;
							case 'P' :
								this.sendFunctionRecord(dataText);
								break;
							case 'S' :
								this.sendSendRecord(session, dataText);
								break;
							default :
								if (!this.sendOutputRecord(session, parsedLogin, hdrLines, dataText)) {
									return false;
								}

								break;
						}

						// OK, ErrorReply and ServerError all mean the server received the record,
						// so it is marked sent and is not sent again. Any other status stops the
						// run, and this record and later ones stay unsent for the next call.
						switch (lastStatus) {
							case OK :
							case ErrorReply :
							case ServerError :
								// The record was received by the server
								byte[] aByte;
								aByte = String.valueOf('1').getBytes("UTF-16LE");

								// In UTF-16LE '1' is 0x31 0x00. Replacing only the first byte
								// turns the '0' marker into '1' and leaves the second byte as it
								// was.
								recordHeader.data[0] = aByte[0]; // mark the record as sent

								// After the read the pointer sits at the end of this record.
								// Stepping back by the header and data byte counts returns to its
								// start, so the rewrite changes only the marker and keeps the
								// record length.
								file.seek(file.getFilePointer() - ((recordHeader.data.length + recordData.data.length)));

								file.write(recordHeader.data, 0, recordHeader.data.length);
								file.write(recordData.data, 0, recordData.data.length);

								session.pendingCount -= 1;
								session.hostSetField(1, StringUtils.formatInt("{0:00000}", session.pendingCount));
								session.incrementSequence();
								break;
							default :
								// There was an error sending the record
								session.reportStatus(null, this.lastStatus);
								this.closeTransFile();
								session.hostSetField(0, "");
								return false;
						}
					}
				}
			}
			session.hostSetField(0, "");
		} catch (Exception ex) {
			session.tracer.traceFormatted(TraceCategory.Comm, "SendRecords: exception %s", ex.toString());
			this.closeTransFile();
			session.hostSetField(0, "");
			return false;
		}

		this.closeTransFile();
		session.hostSetField(1, StringUtils.formatInt("{0:00000}", session.pendingCount));

		if (session.pendingCount == 0) {

			session.displayMode = 'm';
		}
		return true;
	}

	/**
	 * Process a record of type 'F' (function call record).
	 * @return false if the header has no parent screen, else true
	 */
	private boolean sendParentRecord(ClientSession session, ParsedLogin parsedLogin, ArrayList<String> hdrLines,
		String outputTxt) {
		StringBuilder response = new StringBuilder();
		ArrayList<String> messageLines = new ArrayList<String>();
		int i = 0;

		// Pull the name of the parent screen used for the
		// function call out of the list
		String psnVal = findHeaderValue(hdrLines, "PSN");
		String utcVal = findHeaderValue(hdrLines, "UTC");
		String locVal = findHeaderValue(hdrLines, "LOCTM");
		String trefID = findHeaderValue(hdrLines, "TREF");
		if (StringUtils.isEmpty(psnVal)) {
			this.reportError(session, Messages.getText("RecInMainQWOParentScr"));
			return false;
		}

		lastStatus = session.client.callFunction(parsedLogin.company, psnVal, parsedLogin.instance, parsedLogin.role,
			parsedLogin.user, utcVal, locVal, parsedLogin.password, outputTxt, response, messageLines, trefID);

		switch (lastStatus) {
			case OK :
				break;

			case ErrorReply :
				String errText;
				// Transaction Server reported a problem
				response.setLength(0); // clear all characters

				// use just one message string
				for (i = 0; i <= messageLines.size() - 1; i++) {
					if (i > 0) {
						response.append("\r");
					}
					response.append(messageLines.get(i));
				}

				errText = response.toString();
				session.logEntry(errText, StringUtils.formatString(Messages.getText("ItemError"), "FunctionCall"));

				break;
			default :
				break;
		}

		// Returns true whatever the server status. sendRecords decides from lastStatus whether to
		// mark the record sent.
		return true;
	}

	/**
	 * Process a record of type 'P'.
	 * @param funcString record to be sent
	 */
	private void sendFunctionRecord(String funcString) {
		String[] parts = StringUtils.splitByChar(funcString, ProtocolUtil.getDelimiter());
		for (int i = 0; i < parts.length; i++) {
			System.out.println(parts[i]);
		}
		int idx = 0;
		// The record needs at least 22 delimiter-separated fields, taken in this fixed order.
		LogPaymentRequest.PaymentData paymentData = new LogPaymentRequest.PaymentData(parts[idx++], parts[idx++],
			parts[idx++], parts[idx++], parts[idx++],
			parts[idx++], parts[idx++], parts[idx++], parts[idx++], parts[idx++], parts[idx++], parts[idx++],
			parts[idx++], parts[idx++], parts[idx++], parts[idx++], parts[idx++], parts[idx++], parts[idx++],
			parts[idx++], parts[idx++], parts[idx++]);
		StringBuilder response = new StringBuilder();
		ArrayList<String> messageLines = new ArrayList<String>();
		lastStatus = AppMain.appRepository.client.logPayment(paymentData, response, messageLines);
	}
}
