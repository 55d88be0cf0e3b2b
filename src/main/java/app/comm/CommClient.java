/*
 * Implements the client side of a framed socket protocol: each public method builds a typed
 * request, sends it, reads and checks the reply, and reports the outcome as a ServerStatus.
 * Outgoing text is wrapped by frameMessage, optionally encrypted, and written as UTF-16LE. Replies
 * are either read as text until "~E" (readReply) or received as a header followed by raw file
 * bytes (receiveFile), which go to a disk or memory TransferStore and may then be decrypted and
 * decompressed. Calls flow from the public methods through sendAndProcess or sendAndProcessRetry
 * to dispatchRequest, then to either a Communicator exchange or the socket path in sendWithRetry,
 * and finally to processReply. The socket, its streams, the encryption flag, the session fields
 * and the static server-version fields are shared by all calls, and nothing here synchronizes
 * them.
 */
package app.comm;

import android.util.Log;

import app.cache.list.SessionTracer;
import app.cache.list.StorageLocation;
import c.b.a.codec.MarkedUtf16Codec;
import c.b.a.cache.MemoryCacheEntry;
import app.transfer.UiProgressReporter;
import app.comm.status.AppFileRequest;
import app.comm.status.AppListRequest;
import app.comm.status.AssetForAppRequest;
import app.comm.status.AssetListRequest;
import app.comm.status.ChangePasswordRequest;
import app.comm.status.ConnectionMode;
import app.comm.status.LogLocationDataRequest;
import app.comm.status.DatabaseSyncRequest;
import app.comm.status.DecisionTableRequest;
import app.comm.status.DownloadRequest;
import app.comm.status.EmptyRequest;
import app.comm.status.SpecifiedFileRequest;
import app.comm.status.FullUpdateRequest;
import app.comm.status.FunctionCallRequest;
import app.comm.status.GetNotificationRequest;
import app.comm.status.HelpUrlRequest;
import app.comm.status.EmailRequest;
import app.comm.status.LogOnRequest;
import app.comm.status.LogPaymentRequest;
import app.comm.status.MarkNotificationRequest;
import app.comm.status.MessageRequest;
import app.comm.status.MessageType;
import app.comm.status.MessageType2;
import app.comm.status.NotificationRegistrationRequest;
import app.comm.status.OneTimeTokensRequest;
import app.comm.status.OutputRequest;
import app.comm.status.PlatformsRequest;
import app.comm.status.ProtocolUtil;
import app.comm.status.RequestContext;
import app.comm.status.ResultStatus;
import app.comm.status.SendFileRequest;
import app.comm.status.ServerStatus;
import app.comm.status.ServerVersion;
import app.comm.status.SignatureCaptureRequest;
import app.comm.status.TableColumnsRequest;
import app.comm.status.TableUpdateRequest;
import app.comm.status.UpdateServerTableRequest;
import app.comm.status.ElectronicSignatureRequest;
import app.comm.status.NotificationRequest;
import app.device.CryptoHelper;
import app.device.DatabaseReplicator;
import app.engine.AppIdentifier;
import app.localdb.ReplyStatus;
import app.login.ClientSession;
import app.login.LoginValidator;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.ByteHolder;
import app.util.DateUtils;
import app.util.FlagBox;
import app.util.IntHolder;
import app.util.Services;
import app.util.Stopwatch;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.notifications.NotificationMessage;
import com.brinetia.mobileclient.notifications.NotificationStore;
import com.brinetia.mobileclient.screens.SignatureCapture;
import com.brinetia.mobileclient.shared.metrics.Metrics;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;
import com.brinetia.mobileclient.ui.appconfig.storage.ConfigValuesLoader;
import com.brinetia.mobileclient.ui.fontconfig.AppConfigRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Serves as the RequestContext handed to every request constructor, so the getters below supply
 * user, organisation, language, platform, auth token, session key and client version to each
 * message as it is built.
 */
public final class CommClient implements RequestContext {
	/**
	 * Set to true by processReply when a reply header carries a pending-notification field;
	 * nothing in this class clears it again.
	 */
	public static boolean notificationsPending;
	/**
	 * Latest notification token seen in a reply header; handleNotification replaces it only with a
	 * non-empty value that differs from the stored one.
	 */
	private static String notificationToken = "";
	/**
	 * Server version used by readReply, receiveFile and getReadTimeout to decide on
	 * acknowledgement handling and timeouts; only getServerVersion assigns it, while
	 * ProtocolUtil.serverVersion is also lowered by the fallback paths.
	 */
	private static ServerVersion serverVersion = ServerVersion.MEPServerVersionLatest;
	/**
	 * Records whether the update-lines reply header had a non-empty key field, which decides which
	 * reply segment receiveUpdateLines writes first.
	 */
	private static boolean hasUpdateHeader = false;
	/**
	 * Set by decryptReply from the key field of each reply header, so the result of one exchange
	 * decides whether the next outgoing message is encrypted and framed with encryptionKey.
	 */
	private boolean encryptionEnabled;
	/**
	 * Rebuilt before each encrypted send from the current user's id plus the key suffix, and
	 * placed in the frame by frameWithKey.
	 */
	private String encryptionKey;
	/**
	 * Created on first use by the database sync, full update and table update requests to supply
	 * the global configurable values those requests carry.
	 */
	AppConfigDataSource deviceInfo = null;
	/**
	 * Read timeout in seconds; setTimeoutSeconds applies it to the socket, and several ReplyTimer
	 * instances use it as their silence limit.
	 */
	private int timeout = 30;
	/**
	 * Cleared at the start of each logon and on the auth retry, then filled from the AUTH: setting
	 * of a successful logon reply.
	 */
	private String authToken = "";
	private String logOnName = "";
	private String userId = "";
	private String languageCode = "";
	private String orgId = "";
	private String platformId = "";
	/**
	 * Socket and streams are set together by reconnect and nulled together by closeStreams;
	 * ensureConnected treats any null among them as a lost connection.
	 */
	private Socket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	/**
	 * Scratch byte count written by receiveFile on every read; it carries no meaning between
	 * calls.
	 */
	private int bytesRead = 0;
	/**
	 * Set by readBinaryReply once it hands a large reply to receiveUpdateLines, which ends its
	 * read loop.
	 */
	private boolean replyComplete = false;
	/**
	 * Host and port of the last successful connection; reconnect compares them to reset
	 * server-specific detection when the target changes.
	 */
	private String lastServerHost = "";
	private int lastServerPort = 0;
	/**
	 * Becomes true after the first non-empty asset list, so the protocol-version sniffing in
	 * getAssetListForApp runs only until then or until the server changes.
	 */
	private boolean assetListCached;

	public CommClient() {
		assetListCached = false;
		// A new client starts by assuming the newest protocol; getServerVersion or the
		// unrecognized-message fallbacks lower it later.
		ProtocolUtil.serverVersion = ServerVersion.MEPServerVersionLatest;
	}

	public static String frameMessage(String aMsg, String aKey) {
		StringBuilder res = new StringBuilder();
		res.append('\uFEFF');
		res.append("~S");
		res.append('|');
		if (aKey != null)
			res.append(aKey); // the key is null when encryption is off
		return res.append('|').append(Integer.toHexString(aMsg.length()).toUpperCase(Locale.US)).append('\u001e')
				.append(aMsg).append("~E").toString();
	}

	/**
	 * String-returning form of decryptReply for callers that need the result only once.
	 */
	private String decryptReply(String aMsg) {
		StringBuilder outBuffer = new StringBuilder();
		decryptReply(aMsg, outBuffer);
		return outBuffer.toString();
	}

	/**
	 * Splits one "id<delimiter>status" entry at the first protocol delimiter; an entry without one
	 * makes substring throw, which parseNotifications catches.
	 */
	private NotificationMessage parseNotification(String notifMsg) {
		String id = notifMsg.substring(0, notifMsg.indexOf(ProtocolUtil.getDelimiter()));
		String status = notifMsg.substring(notifMsg.indexOf(ProtocolUtil.getDelimiter()) + 1);
		return new NotificationMessage(id, status);
	}

	/**
	 * Puts the key into the frame only while encryption is on, so plain messages get an empty key
	 * field.
	 */
	private String frameWithKey(String aMsg) {
		return frameMessage(aMsg, encryptionEnabled ? encryptionKey : null);
	}

	/**
	 * Both a user id and a non-empty session key are needed before a request is sent; several
	 * methods below repeat the same test inline.
	 */
	private boolean hasCredentials() {
		return !StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey());
	}

	/**
	 * Maps the reply text through ResultStatus, so only a value that ResultStatus recognises as
	 * Complete counts.
	 */
	private static boolean isReplyComplete(String aReply) {
		return ResultStatus.fromValue(aReply) == ResultStatus.Complete;
	}

	private static boolean isReplyReady(String aReply) {
		return ResultStatus.fromValue(aReply) == ResultStatus.Ready;
	}

	/**
	 * Each close has its own try so a failure on one stream still lets the others close, and every
	 * field is nulled so ensureConnected will build a new connection next time.
	 */
	private void closeStreams() {
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (Throwable e) {}
		outputStream = null;
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (Throwable e) {}
		inputStream = null;
		try {
			if (socket != null)
				socket.close();
		} catch (Throwable e) {}
		socket = null;
	}

	/**
	 * Metrics are written in finally so the timing record appears even when sending throws.
	 */
	public ServerStatus terminateUser(ArrayList<String> outStatus) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.TerminateUser);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			res = sendAndProcess(new EmptyRequest(MessageType2.TerminateUser, false, this), new StringBuilder(),
					outStatus);
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.TerminateUser.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.TerminateUser, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * The response is cleared on any non-OK status so callers never see partial or error text in
	 * it.
	 */
	public ServerStatus logLocationData(String locationData, StringBuilder response, ArrayList<String> outStatus) {
		ServerStatus res = ServerStatus.ClientProcessError;
		res = sendAndProcess(new LogLocationDataRequest(this, locationData), response, outStatus);
		if (res != ServerStatus.OK)
			response.setLength(0);
		return res;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	@Override
	public String getClientVersion() {
		return Services.fileOptions.getVersion();
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Reads the field once into a local so a concurrent closeStreams nulling it between the check
	 * and isConnected cannot cause a NullPointerException.
	 */
	public boolean isSocketConnected() {
		Socket current = socket;
		return current != null && current.isConnected();
	}

	/**
	 * Disconnects after sending whatever the result; sendWithRetry also returns at once on
	 * NoConnection for this message type, so a log-off never reconnects to retry.
	 */
	public ServerStatus logOffUser() {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.LogOffUser);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			res = sendAndProcess(new EmptyRequest(MessageType2.LogOffUser, false, this), new StringBuilder(),
					new ArrayList<String>());
			disconnect();
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.LogOffUser.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.LogOffUser, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Reads the hex length from a header such as "~S|K|1A" before the record separator: the '|'
	 * split gives "~S", "K", "1A", so the result is 26. Anything else, including text that has no
	 * separator yet, logs and yields 0, and readReply keeps trying on later chunks while its
	 * stored length is still 0.
	 */
	private long extractMessageLength(String chunk) {
		long messageLength = 0;
		try {
			if (!StringUtils.isEmpty(chunk) && chunk.startsWith("~S")) {
				String headerValues = chunk.substring(0, chunk.indexOf(30));
				String[] headersArr = new String[3];
				StringUtils.splitIntoArray(headerValues, '|', headersArr);
				if (!StringUtils.isEmpty(headersArr[2])) {
					messageLength = Long.parseLong(headersArr[2].trim(), 16);
				}
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Error in CommClient::extractMessageLength ", e);
		}
		return messageLength;
	}

	/**
	 * Takes the second '|' field before the first record separator and drops its first character,
	 * so a header "~S|#abc|10" yields "abc"; a field of one character or less yields an empty key,
	 * and any parsing exception is swallowed.
	 */
	private String extractHeaderValue(String chunk) {
		String headerCode = "";
		try {
			String[] values = StringUtils.splitByChar(chunk, '\u001e');
			if (values.length > 0) {
				String[] hArray = StringUtils.splitByChar(values[0], '|');
				if (hArray.length > 1 && hArray[1].length() > 1) {
					headerCode = hArray[1].substring(1);
				}
			}
		} catch (Exception e) {}
		return headerCode;
	}

	/**
	 * Scans the second record-separated segment for the first token starting with "CTF^" and
	 * returns true only when its fifth character is '1', so "CTF^1" enables compression and
	 * "CTF^0" does not; the first such token decides.
	 */
	private boolean hasCompressionFlag(String msg) {
		boolean res = false;
		try {
			String[] messages = StringUtils.splitByChar(msg, '\u001e');
			if (messages.length > 1) {
				String[] tokenArray = StringUtils.splitByChar(messages[1], '|');
				for (int i = 0; i < tokenArray.length; i++) {
					if (tokenArray[i].startsWith("CTF^") && tokenArray[i].length() > 4) {
						if (tokenArray[i].charAt(4) == '1') {
							res = true;
						}
						return res;
					}
				}
				return res;
			}
		} catch (Exception e) {
			Services.fileOptions.logError(2, "Exception in GetCompressionFlag.", e);
		}
		return res;
	}

	/**
	 * Expects "NOTIF^token"; any other label is ignored, and an empty token leaves the stored one
	 * in place.
	 */
	private void handleNotification(String notificationStr) {
		String[] segments = new String[2];
		StringUtils.splitIntoArray(notificationStr, '^', segments);
		if (!"NOTIF".equals(segments[0])) {
			return;
		}
		if (!StringUtils.isEmpty(segments[1])
				&& !segments[1].equals(notificationToken)) {
			notificationToken = segments[1];
		}
	}

	/**
	 * Reconnects when any stream is missing or the socket reports it is not connected, and reports
	 * success only if all three objects exist afterwards; any exception closes everything and
	 * returns false.
	 */
	private boolean ensureConnected() {
		boolean result = false;
		try {
			boolean connectionOk = true;
			if (socket == null || outputStream == null || inputStream == null
					|| socket != null & !socket.isConnected())
				connectionOk = reconnect();
			if (socket != null && outputStream != null && inputStream != null)
				result = connectionOk;
		} catch (Exception e) {
			closeStreams();
		}
		return result;
	}

	/**
	 * Always starts from a closed state, connects with a 4000 ms limit, then applies the current
	 * read timeout to the new socket.
	 */
	private boolean reconnect() {
		closeStreams();
		boolean result = false;
		try {
			socket = new Socket();
			String svrHost = AppMain.appRepository.configStore.getHostIp();
			int appPort = AppMain.appRepository.configStore.getHostPort();
			InetSocketAddress remoteAddr = new InetSocketAddress(svrHost, appPort);
			socket.connect(remoteAddr, 4000);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			setTimeoutSeconds(timeout);
			// A different host or port means earlier version detection and asset-list sniffing
			// belong to another server, so both are reset.
			if (!lastServerHost.equalsIgnoreCase(svrHost) || lastServerPort != appPort) {
				assetListCached = false;
				ProtocolUtil.serverVersion = ServerVersion.MEPServerVersionLatest;
				lastServerHost = svrHost;
				lastServerPort = appPort;
			}
			result = true;
		} catch (Exception e) {
			closeStreams();
		}
		return result;
	}

	@Override
	public String getPlatformId() {
		return platformId;
	}

	@Override
	public String getLogOnName() {
		return logOnName;
	}

	public void disconnect() {
		closeStreams();
	}

	@Override
	public String getLanguageCode() {
		return languageCode;
	}

	@Override
	public String getUserName() {
		return userId;
	}

	public void setUserId(String val) {
		userId = val;
	}

	@Override
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * Stores the seconds and applies them as the socket read timeout in milliseconds, so 30
	 * becomes 30000; without a socket the value is applied later by reconnect.
	 */
	public void setTimeoutSeconds(int value) {
		timeout = value;
		int timeoutMillis = timeout * 1000;
		if (timeoutMillis * 1000 < 0)
			timeoutMillis = Integer.MAX_VALUE;
		try {
			if (socket != null)
				socket.setSoTimeout(timeoutMillis);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses everything after the first '^' as '+'-separated "id<delimiter>status" entries, so
	 * "LIST^1<d>R+2<d>U" adds two messages. Empty text after '^' leaves the list unchanged, and an
	 * exception is logged while the entries already added are still returned.
	 */
	private ArrayList<NotificationMessage> parseNotifications(StringBuilder result,
			ArrayList<NotificationMessage> outLst) {
		String notifMsgAll = result.substring(result.indexOf(String.valueOf('^')) + 1);
		if (StringUtils.isEmpty(notifMsgAll))
			return outLst;
		int startIdx = 0;
		try {
			while (true) {
				int endIdx = notifMsgAll.indexOf('+', startIdx);
				if (endIdx <= -1)
					break;
				outLst.add(parseNotification(notifMsgAll.substring(startIdx, endIdx)));
				startIdx = endIdx + 1;
			}
			// the last message has no trailing separator
			outLst.add(parseNotification(notifMsgAll.substring(startIdx)));
			return outLst;
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Exception creating a list of Notification Messages", null);
			return outLst;
		}
	}

	private ServerVersion parseServerVersion(String svrVerStr) {
		String[] verSegments;

		if (svrVerStr.startsWith("7.7"))
			return ServerVersion.MEPServerVersion7_7;
		else if (svrVerStr.startsWith("7.8"))
			return ServerVersion.MEPServerVersion7_8;
		else if (svrVerStr.startsWith("7.9"))
			return ServerVersion.MEPServerVersion7_9;
		else if (svrVerStr.startsWith("8.0"))
			return ServerVersion.MEPServerVersion8_0;
		else if (svrVerStr.startsWith("8.1"))
			return ServerVersion.MEPServerVersion8_1;
		else if (svrVerStr.startsWith("8.2")) {
			verSegments = StringUtils.splitByChar(svrVerStr, '.');
			if (verSegments.length > 3) {
				return ServerVersion.MEPServerVersion8_2;
			} else {
				return ServerVersion.MEPServerVersion8_2SP;
			}
		} else if (svrVerStr.startsWith("8.5.")) {
			return ServerVersion.MEPServerVersion8_5;
		} else if (svrVerStr.startsWith("9.0.")) {
			verSegments = StringUtils.splitByChar(svrVerStr, '.');
			if (Integer.valueOf(verSegments[2]).intValue() <= 3)
				return ServerVersion.MEPServerVersion9_0_ToSP3;
			return ServerVersion.MEPServerVersionLatest;
		} else {
			return ServerVersion.MEPServerVersionLatest;
		}
	}

	// Decrypts the body of a framed server message when its header carries a key.
	private void decryptReply(String aMsg, StringBuilder outBuffer) {
		// Callers may pass outBuffer's own text as aMsg, because the string is taken before this
		// clears the builder. If the message lacks a non-empty header or body, outBuffer stays
		// empty.
		outBuffer.setLength(0);
		try {
			String[] parts = new String[2];
			StringUtils.splitIntoArray(aMsg, '\u001e', parts);
			if (parts[0] != null && parts[0].length() > 0 && parts[1] != null && parts[1].length() > 0) {
				String[] header = new String[2];
				StringUtils.splitIntoArray(parts[0], '|', header);
				// An empty key field means a plain reply, which is copied through unchanged and
				// turns encryption off for the next send.
				if (StringUtils.isEmpty(header[1])) {
					outBuffer.append(aMsg);
					encryptionEnabled = false;
				} else {
					encryptionEnabled = true;
					// An anonymous user treats a key containing "**" as plain; other users treat
					// any key starting with '*' as plain; every other key leaves encryption on.
					if (userId.equals("*ANONYMOUS")) {
						if (header[1].indexOf("**") != -1) {
							outBuffer.append(aMsg);
							encryptionEnabled = false;
						}
					} else if (header[1].startsWith("*")) {
						outBuffer.append(aMsg);
						encryptionEnabled = false;
					}
				}
				if (encryptionEnabled) {
					String key = header[1];
					// Drops the trailing "~E" before decrypting, then rebuilds the frame with the
					// plain body so later parsing sees the usual layout.
					String body = CryptoHelper.decryptString(parts[1].substring(0, parts[1].length() - 2), key);
					outBuffer.append(parts[0]);
					outBuffer.append('\u001e');
					outBuffer.append(body);
					outBuffer.append("~E");
				}
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Exception in commclient.checkEncryption", e);
		}
	}

	/**
	 * Gives table-update replies their own receive path: with the newer communication preference
	 * the reply goes through dispatchRequest with the update-lines file name and text reading,
	 * otherwise through exchangeRequest.
	 */
	private ReplyStatus exchangeWithUpdate(MessageRequest aRequest, StringBuilder outMessage) {
		outMessage.setLength(0);
		if (ClientSession.isNewCommsPref()) {
			return dispatchRequest(aRequest, false, "updatelines.txt", outMessage, null, StorageLocation.LOCAL, 0);
		}
		return exchangeRequest(aRequest, false, "", outMessage, null, StorageLocation.LOCAL);
	}

	/**
	 * Stores the reply data in targetFileName under local storage; exchangeFileRequest turns a
	 * write error for this message type into NoConnection.
	 */
	public ServerStatus getSpecifiedFile(String fileName, String targetFileName, ArrayList<String> status) {
		return sendAndProcess(new SpecifiedFileRequest(this, fileName), targetFileName, new StringBuilder(), null,
				StorageLocation.LOCAL, status, 0);
	}

	public void setOrgId(String aOrgId) {
		this.orgId = aOrgId;
	}

	@Override
	public String getOrgId() {
		return this.orgId;
	}

	// Writes a large update-lines reply to a local file while it is being received.
	private ReplyStatus receiveUpdateLines(StringBuilder aReply) {
		// A non-empty key field in the first header means the update data starts in the second
		// separator segment; otherwise the second segment is header text and the data starts in
		// the third.
		hasUpdateHeader = false;
		int index = aReply.toString().indexOf(30);
		if (!StringUtils.isEmpty(StringUtils.splitByChar(aReply.toString().substring(0, index), '|')[1])) {
			hasUpdateHeader = true;
		}
		DataOutputStream outStream;
		try {
			// Deletes the previous update-lines file first so leftovers from an earlier reply are
			// never appended to.
			AppMain.context.deleteFile("updatelines.txt");
			outStream = new DataOutputStream(AppMain.context.openFileOutput("updatelines.txt", 0));
		} catch (FileNotFoundException e) {
			return ReplyStatus.WriteError;
		}
		ReplyStatus res = ReplyStatus.TimeOut;
		ReplyTimer timer = new ReplyTimer(timeout, false);
		String strGetData = new String();
		byte[] bufData = new byte[2048];
		try {
			// Writes the part of the reply already received before reading more from the socket,
			// converting it from UTF-16 text to UTF-8 bytes.
			String[] getData = StringUtils.splitByChar(aReply.toString(), '\u001e');
			if (getData[1] == null)
				return ReplyStatus.ReadError;
			if (hasUpdateHeader)
				outStream.write(getData[1].getBytes("UTF-8"));
			else
				outStream.write(getData[2].getBytes("UTF-8"));
			timer.start();
			int offset = 0;
			int byteCount = 2048;
			// Keeps polling until the timer expires, the stream ends, or a chunk ends with "~E";
			// the timer is not restarted on data, so the limit covers the whole transfer.
			while (!timer.isExpired()) {
				int availCount;
				do {
					availCount = inputStream.available();
					if (availCount <= 0)
						break;
					availCount = inputStream.read(bufData, offset, byteCount);
					if (availCount == -1)
						break;
					int dataEnd = offset + availCount;
					// UTF-16LE needs byte pairs: after an odd total the last byte is carried to
					// the front and the next read starts at offset 1. For example reading 1001
					// bytes at offset 0 decodes (1001 - 1) / 2 = 500 characters, copies byte 1000
					// to position 0 and reads up to 2047 more.
					if (dataEnd % 2 != 0) {
						byteCount = 2047;
						offset = 1;
					} else {
						offset = 0;
						byteCount = 2048;
					}
					Services.logger.setProgressVisible(false);
					// a leading byte order mark is skipped
					if ((bufData[0] & 0xff) == 255 && (bufData[1] & 0xfe) == 254
							|| (bufData[0] & 0xfe) == 254 && (bufData[1] & 0xff) == 255
							|| bufData[0] == 0 && bufData[1] == 0) {
						strGetData = new String(bufData, "UTF-16LE").substring(1, (dataEnd - offset) / 2);
						// The closing "~E" is not written to the file, so the file holds only the
						// update lines.
						if (strGetData.endsWith("~E")) {
							outStream.write(strGetData.substring(0, strGetData.length() - 2).getBytes("UTF-8"));
						} else {
							outStream.write(strGetData.getBytes("UTF-8"));
						}
					} else {
						strGetData = new String(bufData, "UTF-16LE").substring(0, (dataEnd - offset) / 2);
						if (strGetData.endsWith("~E")) {
							outStream.write(strGetData.substring(0, strGetData.length() - 2).getBytes("UTF-8"));
						} else {
							outStream.write(strGetData.getBytes("UTF-8"));
						}
					}
					if (offset == 1) {
						dataEnd--;
						bufData[0] = bufData[dataEnd];
					}
				} while (inputStream.available() > 0);
				if (availCount == -1 || strGetData.length() > 0 && strGetData.endsWith("~E"))
					break;
				// Waits 200 ms before polling again when no bytes are available.
				Thread.sleep(200L);
			}
			// Success depends only on whether the last decoded chunk ended with "~E"; a timeout or
			// an early end of stream leaves TimeOut.
			if (strGetData.length() > 0 && strGetData.endsWith("~E")) {
				res = ReplyStatus.BytesRead;
				if (AppMain.deviceInfo.isDebugLoggingEnabled())
					Services.fileOptions.logError(3, "Msg received from server: " + aReply, null);
			} else {
				Services.fileOptions.logError(3, "Time out in write update lines: " + aReply, null);
				res = ReplyStatus.TimeOut;
			}
		} catch (Exception e) {
			try {
				outStream.close();
			} catch (IOException e1) {}
			disconnect();
			res = ReplyStatus.ReadError;
			Services.fileOptions.logError(3, "recvMessage", e);
		}
		Services.logger.setProgressVisible(false);
		try {
			outStream.close();
		} catch (IOException e1) {}
		return res;
	}

	/**
	 * Splits the reply header on '|' and collects the MSG and TSTMP values from "label^value"
	 * fields. A request with timestamp "T1" and type "X" matches the header "OK|MSG^X|TSTMP^T1".
	 * Otherwise an unknown or unhandled message type gives that status, a Connect message
	 * disconnects and counts as OK, and anything else stays MessageMismatch.
	 */
	private ServerStatus checkReplyHeader(String aMsg, MessageRequest aRequest) {
		ServerStatus res = ServerStatus.MessageMismatch;
		String[] fields = StringUtils.splitByChar(aMsg, '|');
		String[] labelValuePair = new String[2];
		String timeStamp = "";
		String msgType = "";
		for (int i = 0; i < fields.length; i++) {
			StringUtils.splitIntoArray(fields[i], '^', labelValuePair);
			if ("MSG".equals(labelValuePair[0]))
				msgType = labelValuePair[1];
			else if ("TSTMP".equals(labelValuePair[0]))
				timeStamp = labelValuePair[1];
		}

		if (aRequest.getTimestamp().equals(timeStamp) && aRequest.getType().getValue().equals(msgType)) {
			res = ServerStatus.OK;
		} else if (msgType.equals(MessageType2.UnknownMessageType.getValue())) {
			res = ServerStatus.UnrecognizedMessage;
		} else if (msgType.equals(MessageType2.UnhandledMessageType.getValue())) {
			res = ServerStatus.UnhandledMessage;
		} else if (msgType.equals(MessageType2.Connect.getValue())) {
			disconnect();
			res = ServerStatus.OK;
		}
		return res;
	}

	/**
	 * Splits the reply into frame header, reply header and body by record separators, checks the
	 * reply header, then reads up to five '|' fields from it; any exception gives
	 * ClientProcessError.
	 */
	private ServerStatus processReply(String aMsg, MessageRequest aRequest, StringBuilder aResBuilder,
			ArrayList<String> outError) {
		ServerStatus res = ServerStatus.ClientProcessError;
		String[] segments = new String[3];
		String[] headerValues = new String[5];
		try {
			StringUtils.splitIntoArray(aMsg, '\u001e', segments);
			res = checkReplyHeader(segments[1], aRequest);
			StringUtils.splitIntoArray(segments[1], '|', headerValues);

			// On "OK" the body is copied out first, and a body whose first field is "NL" reports
			// an unlicensed device database; otherwise any status except UnrecognizedMessage
			// becomes OK, including MessageMismatch.
			if ("OK".equals(headerValues[0])) {
				if (aResBuilder != null)
					aResBuilder.append(segments[2]);
				String[] nlVer = new String[1];
				StringUtils.splitIntoArray(segments[2], '|', nlVer);
				if ("NL".equals(nlVer[0]))
					res = ServerStatus.DeviceDbNotLicensed;
				else if (res != ServerStatus.UnrecognizedMessage) {
					res = ServerStatus.OK;
					// The fourth header field carries notification data and the fifth the pending
					// marker; a value such as "NMNEW^5" also sets the unread count to 5.
					if (!StringUtils.isEmpty(headerValues[3]))
						handleNotification(headerValues[3]);
					if (!StringUtils.isEmpty(headerValues[4])) {
						notificationsPending = true;
						String[] nToken = new String[2];
						StringUtils.splitIntoArray(headerValues[4], '^', nToken);
						if (nToken[0].endsWith("NMNEW") && !StringUtils.isEmpty(nToken[1]))
							ClientSession.unreadCount = Integer.parseInt(nToken[1]);
					}
				}
			} else {
				// For non-OK replies the body is split on '^' into error items; when the first
				// item is a code ServerStatus.fromCode knows, it becomes the result and is
				// removed, otherwise the result is ErrorReply. With a null outError a local list
				// is used, so the code is still mapped but the text is dropped.
				if (res == ServerStatus.UnrecognizedMessage) {
					if (outError != null)
						StringUtils.splitIntoList(segments[2], '^', outError);
				} else {
					if (outError == null)
						outError = new ArrayList<String>();
					StringUtils.splitIntoList(segments[2], '^', outError);
					res = ServerStatus.ErrorReply;
					if (outError.size() > 0) {
						ServerStatus code = ServerStatus.fromCode(outError.get(0), null);
						if (code != null) {
							outError.remove(0);
							res = code;
						}
					}
				}
			}
		} catch (Exception e) {
			res = ServerStatus.ClientProcessError;
		}
		return res;
	}

	/**
	 * Sends a request without parameters of the given type; the metric type is looked up by the
	 * enum's name, and the payload size is logged only for types that allow offline use.
	 */
	public ServerStatus sendCommand(MessageType2 message, boolean passwordSent, StringBuilder payload,
			ArrayList<String> error) {
		ServerStatus res = ServerStatus.ClientProcessError;
		MessageType type = MessageType.fromName(message.toString());
		boolean enableMetrics = Metrics.shouldLogAuthMetric(type);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			res = sendAndProcess(new EmptyRequest(message, passwordSent, this), payload, error);
			if (res != ServerStatus.OK)
				payload.setLength(0);
			binarySize = payload.length();
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(type.toString(), "Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(type, type.isOfflineAllowed() ? String.valueOf(binarySize) : null, null,
						String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Makes at most two attempts counted from tryCount, so a resend with tryCount 1 gets one
	 * attempt. Only WriteError and NoConnection lead to another attempt; a configuration without
	 * TCP/IP returns NoConnection without sending.
	 */
	private ReplyStatus sendWithRetry(MessageRequest aRequest, boolean aToMemory, String aTmpFileName,
			StringBuilder outMessage, ByteHolder outMsgData, StorageLocation aStorageLoc, int tryCount) {
		ReplyStatus res = ReplyStatus.NoConnection;
		if (!AppMain.appRepository.configStore.usesTcpIp()) {
			return res;
		}
		outMessage.setLength(0);
		for (; tryCount < 2 && (res == ReplyStatus.WriteError || res == ReplyStatus.NoConnection); tryCount++) {
			if (!ensureConnected()) {
				disconnect();
				res = ReplyStatus.NoConnection;
				continue;
			}
			try {
				String msgString = aRequest.buildMessage();
				Services.fileOptions.logError(2, "Sending message " + aRequest.getType(), null);
				if (encryptionEnabled) {
					// The key is rebuilt from the current user before each encrypted send so the
					// frame carries the key that matches the encrypted body.
					encryptionKey = AppMain.appRepository.getCurrentUser().getUserId()
							+ Services.fileOptions.getKeySuffix();
					msgString = CryptoHelper.encryptString(msgString, encryptionKey);
				}
				String framed = frameWithKey(msgString);
				if (framed.length() > 0) {
					byte[] data = framed.getBytes("UTF-16LE");
					outputStream.write(data, 0, data.length);
					outputStream.flush();
				} else
					res = ReplyStatus.DataError;
			} catch (Exception e) {
				res = ReplyStatus.WriteError;
			}
			try {
				if (res != ReplyStatus.DataError && res != ReplyStatus.WriteError) {
					res = exchangeFileRequest(aRequest, aToMemory, aTmpFileName, outMsgData, outMessage, aStorageLoc,
							false);
					// A complete reply is decrypted in place; a timeout keeps the connection and
					// ends the loop, while other failures reset the connection and become
					// NoConnection so the loop can try again.
					if (res == ReplyStatus.BytesRead)
						decryptReply(outMessage.toString(), outMessage);
					else if (res != ReplyStatus.UserCancelled && res != ReplyStatus.ResponseErrorRead) {
						// A log-off whose reply never came is returned at once rather than
						// reconnecting only to log off.
						if (res == ReplyStatus.NoConnection && aRequest.getType() == MessageType2.LogOffUser) {
							return res;
						}
						if (res != ReplyStatus.TimeOut) {
							// the server closed the connection, try again
							disconnect();
							res = ReplyStatus.NoConnection;
						}
					}
				} else {
					disconnect();
					res = ReplyStatus.NoConnection;
				}
			} catch (Exception ex) {
				// the connection cannot be used anymore
			}
		}
		return res;
	}

	/**
	 * Parses the start of a table-update reply. A byte-order mark means a UTF-16 text reply,
	 * handled by parseEncodedReply. Otherwise the frame's hex length field before the first
	 * separator gives the data size after subtracting the header section and the end-byte count.
	 * An "IBR^1" header field marks a binary reply whose data starts after the second separator;
	 * without it the reply is NonBinaryReply. A return of -1 means the header is not complete yet.
	 */
	private int parseBinaryReply(MessageRequest aRequest, byte[] bufData, int aBytesRead, StringBuilder outReply,
			IntHolder outStartIdx, IntHolder outSize) {
		int aReturn = ReplyStatus.DataError.ordinal();
		outStartIdx.value = 0;
		outSize.value = 0;
		outReply.setLength(0);
		try {
			int result = -1;
			// check for a byte-order mark
			if (aBytesRead >= 2 && bufData[0] == -1 && bufData[1] == -2) {
				return parseEncodedReply(aRequest, bufData, aBytesRead, "UTF-16LE", outReply, outStartIdx, outSize);
			}
			int[] msgOfs = new int[2];
			locateMessageOffsets(bufData, aBytesRead, msgOfs);
			if (msgOfs[1] > 0) {
				// locate back to the delimiter in front of the size field
				int prefixOfs = findByteBackward((byte) 124, bufData, msgOfs[0] - 1);
				// The hex length is read as ASCII between the last '|' before the first separator
				// and that separator, the same field frameMessage writes.
				String sizeString = new String(bufData, prefixOfs + 1, msgOfs[0] - prefixOfs - 1, "US-ASCII");
				try {
					outSize.value = Integer.parseInt(sizeString, 16) - (msgOfs[1] - msgOfs[0])
							- ProtocolUtil.emptyBytes.length;
					String[] sections = StringUtils.splitByChar(
							new String(bufData, msgOfs[0] + 1, msgOfs[1] - msgOfs[0] - 1, "US-ASCII"), '|');
					String[] labelValuePair = new String[2];
					boolean binResponse = false;
					for (int i = 0; i < sections.length; i++) {
						StringUtils.splitIntoArray(sections[i], '^', labelValuePair);
						if ("IBR".equals(labelValuePair[0])) {
							binResponse = "1".equals(labelValuePair[1]);
							break;
						}
					}
					if (binResponse) {
						outStartIdx.value = msgOfs[1] + 1;
						// The text reply runs up to and including the first 0x01 byte after the
						// header, or up to the second separator when there is none.
						int parsePos = findByteIndex(bufData, (byte) 1, msgOfs[1] + 1, aBytesRead);
						int outReadPos = parsePos < 0 ? msgOfs[1] : parsePos;
						outReply.append(new String(bufData, 0, outReadPos + 1, "US-ASCII"));
						result = ReplyStatus.BytesRead.ordinal();
					} else {
						outSize.value = 0;
						result = ReplyStatus.NonBinaryReply.ordinal();
					}
				} catch (Exception e) {
					result = parseEncodedReply(aRequest, bufData, aBytesRead, "US-ASCII", outReply, outStartIdx,
							outSize);
				}
			}
			aReturn = result;
		} catch (Exception e) {
			outStartIdx.value = 0;
			outSize.value = 0;
		}
		return aReturn;
	}

	/**
	 * Logs on and keeps the AUTH: value from the reply. A reply longer than one character is
	 * decrypted with the shared secret, split by the separator LoginValidator finds, and searched
	 * from the end, so "AUTH:abc" sets the token to "abc". A single-character reply is a
	 * LogOnError code mapped to its status, and the response is then cleared. The early returns
	 * still run the finally block that writes metrics.
	 */
	public ServerStatus sendRequest(String credentials, String name, String logOnData, StringBuilder response,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		authToken = "";
		logOnName = name;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.UserLogOn);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			res = sendAndProcess(new LogOnRequest(this, credentials, name, logOnData), response, status);
			if (res == ServerStatus.OK) {
				if (response.length() != 1) {
					String secretKey = CryptoHelper.getSecretKey();
					String decryptedResp = CryptoHelper.decryptString(response.toString(), secretKey);
					String[] prodSettings = StringUtils.splitByChar(decryptedResp,
							LoginValidator.parseKeyValues(decryptedResp));
					for (int i = prodSettings.length - 1; i >= 0; i--) {
						if (prodSettings[i].startsWith("AUTH:")) {
							authToken = prodSettings[i].substring(5);
							return res;
						}
					}
					return res;
				}
				res = LogOnRequest.LogOnError.fromCode(response.charAt(0)).getError();
				response.setLength(0);
			} else
				response.setLength(0);
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.UserLogOn.toString(), "Exec time is " + time + " Binary size is 0");
				Metrics.writeCommMessageRecord(MessageType.UserLogOn, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Parses the header of a file reply. Three record separators must be present; the decimal size
	 * sits between the last '|' and the third separator, so "...|1024" followed by a separator
	 * announces 1024 bytes, and the data starts one byte after that separator. The ASCII header
	 * text before it goes into outReply. A return of -1 asks receiveFile to read more; a missing
	 * '|' leaves DataError.
	 */
	private int parseBinaryHeader(MessageRequest aRequest, byte[] bufData, int aBytesRead, StringBuilder outReply,
			IntHolder outStartIdx, IntHolder outSize) {
		int aReturn = ReplyStatus.DataError.ordinal();
		outStartIdx.value = 0;
		outSize.value = 0;
		outReply.setLength(0);
		try {
			// check for a byte-order mark
			if (aBytesRead >= 2 && bufData[0] == -1 && bufData[1] == -2) {
				return parseEncodedReply(aRequest, bufData, aBytesRead, "UTF-16LE", outReply, outStartIdx, outSize);
			}
			int[] msgOfs = new int[3];
			locateMessageOffsets(bufData, aBytesRead, msgOfs);
			if (msgOfs[2] <= 0) {
				// the header is not complete yet
				aReturn = -1;
			} else {
				int prefixOfs = findByteBackward((byte) 124, bufData, msgOfs[2] - 1);
				if (prefixOfs >= 0) {
					String sizeString = new String(bufData, prefixOfs + 1, msgOfs[2] - prefixOfs - 1, "US-ASCII");
					try {
						outSize.value = Integer.parseInt(sizeString);
						outStartIdx.value = msgOfs[2] + 1;
						outReply.append(new String(bufData, 0, msgOfs[2], "US-ASCII"));
						aReturn = ReplyStatus.BytesRead.ordinal();
						Services.fileOptions.logError(3, "********** File Size found as :: " + outSize.value, null);
						Services.fileOptions.logError(3,
								"********** Start of the File  found as :: " + outStartIdx.value, null);
						Services.fileOptions.logError(3, "********** Message part of the response is :: " + outReply,
								null);
					} catch (Exception e) {
						// the size field is not a number, try it as a text reply
						aReturn = parseEncodedReply(aRequest, bufData, aBytesRead, "US-ASCII", outReply, outStartIdx,
								outSize);
					}
				}
			}
		} catch (Exception e) {
			outStartIdx.value = 0;
			outSize.value = 0;
		}
		return aReturn;
	}

	/**
	 * The response is cleared before sending and again on failure, so it only ever holds a
	 * successful reply.
	 */
	public ServerStatus changePassword(String currentPass, String newPass, StringBuilder response,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		response.setLength(0);
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.UserChangePassword);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			res = sendAndProcess(new ChangePasswordRequest(this, currentPass, newPass), response, status);
			if (res != ServerStatus.OK)
				response.setLength(0);
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.UserChangePassword.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.UserChangePassword, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Retries once with afterconnect set when the server does not recognise the request; a
	 * non-empty reply to that retry lowers the protocol version to 7.8. The retry cannot recurse
	 * further because it runs with afterconnect true, and each level writes its own metrics
	 * record.
	 */
	private ServerStatus getAppListCore(boolean afterconnect, StringBuilder response, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		response.setLength(0);
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetAppList);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			res = sendAndProcess(new AppListRequest(this, afterconnect), response, status);
			if (res == ServerStatus.UnrecognizedMessage && !afterconnect) {
				res = getAppListCore(true, response, status);
				if (res == ServerStatus.OK && response.length() > 0)
					ProtocolUtil.serverVersion = ServerVersion.MEPServerVersion7_8;
			}
			binarySize = response.length();
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d("GetAppList", "Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetAppList, String.valueOf(binarySize), null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Stores the full update data in fileName under database storage, then returns in outMessage
	 * the first '|' field of the text reply after removing a trailing "~E"; without a user id and
	 * session key nothing is sent.
	 */
	private ServerStatus requestDbUpdateCore(String appName, String fileName, String dbHash, String[] aOptList,
			StringHolder outMessage, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		status.clear();
		outMessage.value = "";
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.RequestFullDBUpdate);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				if (deviceInfo == null)
					deviceInfo = new AppConfigDataSource();
				FullUpdateRequest req = new FullUpdateRequest(this, appName, dbHash, aOptList,
						deviceInfo.getGlobalConfigurableValues());
				StringBuilder resp = new StringBuilder();
				res = sendAndProcess(req, fileName, resp, null, StorageLocation.DATABASE, status, 0);
				if (res == ServerStatus.OK) {
					if (resp.toString().endsWith("~E"))
						resp = resp.delete(resp.length() - 2, resp.length());
					outMessage.value = StringUtils.splitByChar(resp.toString(), '|')[0];
				}
				binarySize = resp.length();
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.RequestFullDBUpdate.toString(),
						"Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.RequestFullDBUpdate, String.valueOf(binarySize), null,
						String.valueOf(time), null);
			}
		}
		return res;
	}

	public ServerStatus getAppList(StringBuilder response, ArrayList<String> status) {
		return getAppListCore(false, response, status);
	}

	/**
	 * Asks for the older request layout when the detected version is not after 7.8. On ErrorReply
	 * the reply text moves into status only when status is still empty, and the response is
	 * cleared.
	 */
	public ServerStatus getAppFile(String fileName, StringBuilder response, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetAppFile);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				res = sendAndProcess(
						new AppFileRequest(this, fileName,
								!ProtocolUtil.serverVersion.isAfter(ServerVersion.MEPServerVersion7_8)),
						fileName, response, null, StorageLocation.OTHER, status, 0);
				if (res == ServerStatus.ErrorReply && response.length() > 0) {
					if (status != null && status.size() == 0)
						status.add(response.toString());
					response.setLength(0);
				}
				binarySize = response.length();
			} else
				res = ServerStatus.IncompleteMessageNotSent;
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetAppFile.toString(), "Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetAppFile, String.valueOf(binarySize), null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * The elapsed time is 0 when nothing was sent; success writes a message metric and failure an
	 * error metric containing the response text.
	 */
	ServerStatus getHelpUrl(String url, StringBuilder response, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetHelpURL);
		boolean logFailure = Metrics.shouldLogCommErrorMetric();
		Stopwatch sw = new Stopwatch(enableMetrics);
		long time;
		if (!hasCredentials()) {
			res = ServerStatus.IncompleteMessageNotSent;
			time = 0;
		} else {
			res = sendAndProcess(new HelpUrlRequest(this, url), response, status);
			time = sw.elapsedMillis();
		}
		if (enableMetrics && res == ServerStatus.OK) {
			Metrics.writeCommMessageRecord(MessageType.GetHelpURL, null, null, String.valueOf(time), null);
		} else if (logFailure && res != ServerStatus.OK)
			Metrics.writeCommErrorRecord(MessageType.GetHelpURL.toString(), response.toString(), MessageType2.GetHelpURL,
					String.valueOf(time));
		return res;
	}

	/**
	 * Splits the reply into assets by the protocol delimiter and each asset into fields by '+'.
	 * Until a list has been cached, a tab in the reply means the 7.7 protocol, and a version older
	 * than 7.8 without tabs is raised to the latest.
	 */
	public ServerStatus getAssetListForApp(String appId, ArrayList<String[]> outResponse,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetAssetListForApp);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			boolean afterConnect = !ProtocolUtil.serverVersion.isAfter(ServerVersion.MEPServerVersion7_8);
			AssetListRequest req = new AssetListRequest(this, appId, afterConnect);
			StringBuilder response = new StringBuilder();
			res = sendAndProcess(req, response, status);
			if (res == ServerStatus.OK && response.length() > 0) {
				if (!assetListCached) {
					if (ProtocolUtil.containsTab(response.toString()))
						ProtocolUtil.serverVersion = ServerVersion.MEPServerVersion7_7;
					else if (ProtocolUtil.serverVersion.isBefore(ServerVersion.MEPServerVersion7_8))
						ProtocolUtil.serverVersion = ServerVersion.MEPServerVersionLatest;
				}
				String[] assetStrings = StringUtils.splitByChar(response.toString(), ProtocolUtil.getDelimiter());
				for (int i = 0; i < assetStrings.length; i++)
					if (!StringUtils.isEmpty(assetStrings[i]))
						outResponse.add(StringUtils.splitByChar(assetStrings[i], '+'));
				if (outResponse.size() > 0)
					assetListCached = true;
			}
			// The retry recurses once: after the version is set to 7.8, afterConnect is true in
			// the inner call, so this branch cannot run again there.
			if (!afterConnect && res == ServerStatus.UnrecognizedMessage) {
				// the server speaks the older protocol, retry with it
				ProtocolUtil.serverVersion = ServerVersion.MEPServerVersion7_8;
				res = getAssetListForApp(appId, outResponse, status);
			}
			binarySize = response.length();
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetAssetListForApp.toString(),
						"Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetAssetListForApp, String.valueOf(binarySize), null,
						String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * The ordinal comparison asks for the older layout for 7.8 and earlier, the same rule the
	 * other requests express with isAfter.
	 */
	public ServerStatus getAppAsset(String assetId, String fileName, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetAppAsset);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			AssetForAppRequest req = new AssetForAppRequest(this, assetId,
					ProtocolUtil.serverVersion.ordinal() <= ServerVersion.MEPServerVersion7_8.ordinal());
			StringBuilder response = new StringBuilder();
			res = sendAndProcess(req, fileName, response, null, StorageLocation.REPOSITORY, status, 0);
			binarySize = response.length();
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetAppAsset.toString(), "Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetAppAsset, String.valueOf(binarySize), null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Builds a download request with the path arguments and copies the reply text out only on OK.
	 */
	private ServerStatus sendTimedRequest(String userName, String password, String aRequest, String completedPrompt,
			String aEncryptionKey, String queryString, Date aMinDate, String[] pathArguments, StringHolder outMessage,
			ArrayList<String> status, boolean doRetry, String suffix) {
		ServerStatus res;
		outMessage.value = "";
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			DownloadRequest req = new DownloadRequest(this, userName, password, aRequest, completedPrompt,
					aEncryptionKey, queryString, aMinDate, doRetry, suffix);
			req.fileNames = pathArguments;
			StringBuilder reply = new StringBuilder();
			res = sendAndProcess(req, reply, status);
			if (res == ServerStatus.OK)
				outMessage.value = reply.toString();
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * Stamps the request with the current time next to the caller's start time; the reply body is
	 * discarded.
	 */
	public ServerStatus sendOutput(String request, String aUserLongDescriptions, String aKsaSequenceNumber,
			String aPassedUserID, String aEncryptedPassword, String aTerminalSerialNumber, String aDeploymentID,
			String aStartTime, String aOutpuText, String aSuccessFlag) {
		ServerStatus res = ServerStatus.ClientProcessError;
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			OutputRequest lRequest = new OutputRequest(this, request, aUserLongDescriptions, aKsaSequenceNumber,
					aPassedUserID, aEncryptedPassword, aOutpuText, aTerminalSerialNumber, aDeploymentID,
					DateUtils.now(), aStartTime, aSuccessFlag);
			res = sendAndProcess(lRequest, new StringBuilder(), null);
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * Adds each recipient in list order before sending; the response is cleared on any failure.
	 */
	public ServerStatus sendEmail(String subject, String ccAddress, String toAddress, String sender,
			String message, boolean isHtml, boolean requestReceipt, ArrayList<String> recipients,
			StringBuilder response, ArrayList<String> errors) {
		ServerStatus res = ServerStatus.ClientProcessError;
		response.setLength(0);
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			EmailRequest lRequest = new EmailRequest(this, subject, ccAddress, toAddress, sender, message,
					isHtml, requestReceipt);
			for (int i = 0; i < recipients.size(); i++)
				lRequest.addRecipient(recipients.get(i));
			res = sendAndProcess(lRequest, response, errors);
			if (res != ServerStatus.OK) {
				response.setLength(0);
			}
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * Only the status matters to callers; the reply body is discarded.
	 */
	public ServerStatus sendNotification(String recipientId, String subject, String message, boolean isUrgent,
			String application, String silent, String environment, String recordType, String parameters,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		StringBuilder response = new StringBuilder("");
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			res = sendAndProcess(new NotificationRequest(this, recipientId, subject, message, isUrgent, application,
					silent, environment, recordType, parameters), response, status);
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * All of id, action and date must be non-empty before anything is sent; after a successful "D"
	 * action the local stored copy is deleted as well.
	 */
	public ServerStatus markNotification(String id, String action, String date, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.MarkNotification);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			StringBuilder rsp = new StringBuilder("");
			if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(action) && !StringUtils.isEmpty(date)
					&& !StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				MarkNotificationRequest req = new MarkNotificationRequest(this, id, action, date);
				res = sendAndProcess(req, rsp, status);
				if (res == ServerStatus.OK) {
					NotificationStore store = new NotificationStore();
					if ("D".equals(action))
						store.deleteMessageById(id);
				}
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.MarkNotification.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.MarkNotification, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Clears status first; the reply text becomes NotificationMessage entries appended to out.
	 */
	public ServerStatus getNotificationList(ArrayList<NotificationMessage> out, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		status.clear();
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetNotificationList);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				EmptyRequest req = new EmptyRequest(MessageType2.GetNotificationList, false, this);
				StringBuilder resp = new StringBuilder();
				res = sendAndProcess(req, resp, status);
				if (res == ServerStatus.OK) {
					parseNotifications(resp, out);
				}
				binarySize = resp.length();
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetNotificationList.toString(),
						"Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetNotificationList, String.valueOf(binarySize), null,
						String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * A count of 0 or an empty device id is rejected before sending, and exceptions are logged so
	 * the initial ClientProcessError is returned.
	 */
	public ServerStatus getDomoToken(int count, String deviceId, StringBuilder response,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		try {
			if (StringUtils.isEmpty(deviceId) || count == 0) {
				res = ServerStatus.IncompleteMessageNotSent;
			} else {
				res = sendAndProcess(new OneTimeTokensRequest(this, count, deviceId), response, status);
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Exception getting DOMO token from server", e);
		}
		return res;
	}

	/**
	 * Parse failures of the reply are logged but do not change the OK status.
	 */
	public ServerStatus getNotification(NotificationMessage msg) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetNotification);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				GetNotificationRequest req = new GetNotificationRequest(this, msg.getId());
				StringBuilder rsp = new StringBuilder();
				res = sendAndProcess(req, rsp, null);
				if (res == ServerStatus.OK) {
					try {
						msg.parseMessage(rsp.toString());
					} catch (Exception e) {
						Services.fileOptions.logError(1, "Exception building the Notification Message", e);
					}
				}
				binarySize = rsp.length();
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetNotification.toString(), "Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetNotification, String.valueOf(binarySize), null, String.valueOf(time),
						null);
			}
		}
		return res;
	}

	/**
	 * Only the status matters; a missing session is logged before IncompleteMessageNotSent is
	 * returned.
	 */
	public ServerStatus registerNotification(String registrationId) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.NotificationRegistration);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				res = sendAndProcess(new NotificationRegistrationRequest(this, registrationId), new StringBuilder(),
						null);
			} else {
				Services.fileOptions.logError(1, "IncompleteMsgNotSent", null);
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.NotificationRegistration.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.NotificationRegistration, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	// Renews the session once when the server rejects the authorization token.
	private boolean shouldRetryAfterAuth(ServerStatus aResult, MessageRequest aRequest, ArrayList<String> status) {
		// Applies only to a rejected token on a request that is not itself a logon, with a
		// sequence below 1, while a current user exists.
		if (aResult == ServerStatus.InvalidAuthorizationToken && aRequest.getType() != MessageType2.UserLogOn
				&& aRequest.getSequence() < 1 && AppMain.appRepository.getCurrentUser() != null) {
			authToken = "";
			StringBuilder rspBldr = new StringBuilder();
			ArrayList<String> stts = new ArrayList<String>();
			// Logs on with the login id, then switches back to the user id and refreshes the
			// request's session data before the caller resends it; a reply of one character is a
			// logon error, so it counts as failure.
			userId = AppMain.appRepository.getCurrentUser().getLoginId();
			if (sendRequest(AppMain.appRepository.getCurrentUser().password, null, null, rspBldr, stts) == ServerStatus.OK
					&& rspBldr.length() > 1) {
				userId = AppMain.appRepository.getCurrentUser().getUserId();
				aRequest.loadSession(this);
				stts.clear();
				return true;
			}
			// A failed renewal sets the repository's authExpired flag for the rest of the
			// application to act on.
			AppMain.appRepository.authExpired = true;
		}
		return false;
	}

	/**
	 * Sends with aToMemory true so the reply is received as a file into aTmpFileName, or into
	 * memory when the name is empty, then processes the text part. A ResponseErrorRead with text
	 * adds that text, without "~E", to status and maps it to a known code when possible.
	 */
	private ServerStatus sendAndProcess(MessageRequest aRequest, String aTmpFileName, StringBuilder outMessage,
			ByteHolder outMsgData, StorageLocation aStorageLoc, ArrayList<String> status, int tryCount) {
		ServerStatus res = ServerStatus.ClientProcessError;
		outMessage.setLength(0);
		ReplyStatus rs = dispatchRequest(aRequest, true, aTmpFileName, outMessage, outMsgData, aStorageLoc, tryCount);
		if (rs == ReplyStatus.BytesRead) {
			String resp = outMessage.toString();
			outMessage.setLength(0);
			res = processReply(resp, aRequest, outMessage, status);
		} else {
			res = rs.getStatus();
			if (rs == ReplyStatus.ResponseErrorRead && outMessage.length() > 0 && status != null) {
				String errorDescription = outMessage.toString();
				if (errorDescription.endsWith("~E"))
					errorDescription = errorDescription.substring(0, errorDescription.length() - 2).trim();
				status.add(errorDescription);
				res = ServerStatus.fromCode(errorDescription, res);
			}
		}
		// An auth renewal resends the same request once with tryCount 1.
		return shouldRetryAfterAuth(res, aRequest, status)
				? sendAndProcess(aRequest, aTmpFileName, outMessage, outMsgData, aStorageLoc, status, 1)
				: res;
	}

	/**
	 * Sends with aToMemory false so the reply is read as text; the auth renewal is checked only
	 * after a complete reply, and its resend uses tryCount 1.
	 */
	private ServerStatus sendAndProcessRetry(MessageRequest aRequest, StringBuilder outMessage,
			ArrayList<String> status, int tryCount) {
		ServerStatus res = ServerStatus.ClientProcessError;
		outMessage.setLength(0);
		ReplyStatus rs = dispatchRequest(aRequest, false, "", outMessage, null, StorageLocation.LOCAL, tryCount);
		if (rs == ReplyStatus.BytesRead) {
			String resp = outMessage.toString();
			outMessage.setLength(0);
			res = processReply(resp, aRequest, outMessage, status);
			if (shouldRetryAfterAuth(res, aRequest, status))
				res = sendAndProcessRetry(aRequest, outMessage, status, 1);
		} else {
			res = rs.getStatus();
		}
		return res;
	}

	/**
	 * Shorthand used by most text-reply requests.
	 */
	private ServerStatus sendAndProcess(MessageRequest aRequest, StringBuilder outMessage,
			ArrayList<String> status) {
		return sendAndProcessRetry(aRequest, outMessage, status, 0);
	}

	/**
	 * The result flag is true only when the server's reply text is exactly "1".
	 */
	public ServerStatus checkElectronicSignature(String signerId, String signatureData, FlagBox outResult, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		outResult.enabled = false;
		StringBuilder resp = new StringBuilder();
		status.clear();
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			res = sendAndProcess(new ElectronicSignatureRequest(this, signerId, signatureData), resp, status);
			if (res == ServerStatus.OK && resp.toString().equals("1"))
				outResult.enabled = true;
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * Saves the mode at once so it survives a restart.
	 */
	public void setLicenseMode(ConnectionMode aLicenseMode) {
		System.out.println("Setting License as :::" + aLicenseMode);
		AppMain.appRepository.configStore.setDeviceLicenseMode(aLicenseMode);
		AppMain.appRepository.configStore.save();
	}

	/**
	 * Sends a file through a MessageExchange instead of the socket fields: it sends the request,
	 * and on a Ready reply streams the file with a progress reporter and the marked UTF-16 codec,
	 * then reads and decrypts the final reply. A final reply that is not Complete throws
	 * IllegalStateException, which is reported as ServerError with its message. closeConnection
	 * runs both before and after the transfer.
	 */
	private ServerStatus sendFileWithCache(String fName, boolean aSendFileSize, ArrayList<String> error,
			StorageLocation aStorageLoc) {
		MessageRequest req = new SendFileRequest(this, fName, FileStorage.getFileLength(fName, aStorageLoc),
				aSendFileSize);
		MessageExchange exchange = MessageExchangeFactory.createExchange();
		exchange.setCloseAfter(false);
		exchange.closeConnection();
		try {
			String responseMessage = exchange.send(MemoryCacheEntry.class, req.buildMessage());
			StringBuilder processedReply = new StringBuilder();
			ServerStatus aStatus = processReply(responseMessage, req, processedReply, error);
			if (aStatus != ServerStatus.OK)
				return aStatus;
			if (isReplyReady(processedReply.toString())) {
				exchange.process(new FilePart(fName, aStorageLoc, new UiProgressReporter()),
						new MarkedUtf16Codec());
			}
			String finalReply = decryptReply(exchange.receive(MemoryCacheEntry.class));
			processedReply.setLength(0);
			processReply(finalReply, req, processedReply, error);
			if (!isReplyComplete(processedReply.toString())) {
				StringBuilder errMsg = new StringBuilder();
				errMsg.append(Messages.getString("UnableTransferFile"));
				if (error.size() > 0)
					errMsg.append(error.get(0));
				throw new IllegalStateException(errMsg.toString());
			}
			return ServerStatus.OK;
		} catch (IllegalStateException e) {
			Services.fileOptions.logError(1, "Socket Exception", e);
			error.add(e.getMessage());
			return ServerStatus.ServerError;
		} catch (SocketTimeoutException e) {
			Services.fileOptions.logError(1, "Socket Exception", e);
			error.add(e.getMessage());
			return ServerStatus.CannotConnect;
		} catch (UnsupportedEncodingException e) {
			Services.fileOptions.logError(1, "UnsupportedEncodingException", e);
			return ServerStatus.ClientProcessError;
		} catch (IOException e) {
			Services.fileOptions.logError(1, "IOException", e);
			return ServerStatus.ClientProcessError;
		} catch (Exception e) {
			Services.fileOptions.logError(1, "Exception", e);
		} finally {
			exchange.closeConnection();
		}
		return ServerStatus.ClientProcessError;
	}

	public ServerStatus sendFile(String fName, String localPath, boolean aSendFileSize, ArrayList<String> error,
			StorageLocation aStorageLoc) {
		// Backslashes become '/', and a local path is joined in front, so "dir\\a.txt" with no
		// local path becomes "dir/a.txt" and the request names only "a.txt".
		String serverFileName = StringUtils.replace(fName, "\\", "/");
		localPath = StringUtils.replace(localPath, "\\", "/");
		if (!StringUtils.isEmpty(localPath))
			serverFileName = StringUtils.joinPath(localPath, serverFileName);
		// The exchange-based path is taken before the credential and file checks below.
		if (ClientSession.isNewCommsPref()) {
			return sendFileWithCache(serverFileName, aSendFileSize, error, aStorageLoc);
		}
		if (!hasCredentials()) {
			return ServerStatus.IncompleteMessageNotSent;
		}
		File lFile;
		if (!StringUtils.isEmpty(localPath)) {
			lFile = new File(localPath, fName);
		} else {
			lFile = new File(FileStorage.getFullPath(AppMain.appRepository, serverFileName, aStorageLoc));
		}
		if (!lFile.exists()) {
			error.add(StringUtils.formatString(Messages.getString("Param+NotFound"), serverFileName));
			return ServerStatus.ClientProcessError;
		}
		if (!lFile.canRead()) {
			error.add(StringUtils.formatString(Messages.getString("UnableToOpen"), serverFileName));
			return ServerStatus.ClientProcessError;
		}
		long fileSize = lFile.length();
		int i = serverFileName.lastIndexOf('/');
		if (i > -1)
			fName = serverFileName.substring(i + 1);

		SendFileRequest req = new SendFileRequest(this, fName, fileSize, aSendFileSize);
		StringBuilder resp = new StringBuilder();
		ServerStatus res = sendAndProcess(req, resp, error);
		// File bytes are streamed only after a reply that is both OK and Ready; the final reply is
		// then read as text and must be Complete, otherwise the first error text is kept behind
		// the transfer message.
		if (ResultStatus.fromValue(resp.toString()) == ResultStatus.Ready && res == ServerStatus.OK) {
			res = sendFileChunks(serverFileName, localPath, aStorageLoc);
			if (res == ServerStatus.OK) {
				StringBuilder processedReply = new StringBuilder();
				if (readReply(req, resp) == ReplyStatus.BytesRead) {
					res = processReply(decryptReply(resp.toString()), req, processedReply, error);
					if (ResultStatus.fromValue(processedReply.toString()) != ResultStatus.Complete) {
						String errorMsg = error.size() > 0 ? error.get(0) : "";
						error.clear();
						error.add(Messages.getString("UnableTransferFile") + errorMsg);
						res = ServerStatus.ServerError;
					}
				} else {
					error.clear();
					error.add("Unable to transfer file to server.");
					res = ServerStatus.ServerError;
				}
			}
		}
		return res;
	}

	/**
	 * Passes null for status, so error text from the server is not returned; only the column list
	 * on OK is.
	 */
	public ServerStatus getTableColumns(String environment, String tableName, String columnFilter,
			StringHolder outColumnList) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.TableColumns);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			MessageRequest req = new TableColumnsRequest(this, tableName, environment, columnFilter);
			StringBuilder resp = new StringBuilder();
			res = sendAndProcess(req, resp, null);
			if (res == ServerStatus.OK) {
				outColumnList.value = resp.toString();
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.TableColumns.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.TableColumns, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Clears status and the output first so a failed call leaves both empty.
	 */
	public ServerStatus getPlatforms(String platformName, StringHolder outplatformList,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		status.clear();
		outplatformList.value = "";
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetPlatforms);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				MessageRequest req = new PlatformsRequest(this, platformName);
				StringBuilder resp = new StringBuilder();
				res = sendAndProcess(req, resp, status);
				if (res == ServerStatus.OK) {
					outplatformList.value = resp.toString();
				}
				binarySize = resp.length();
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetPlatforms.toString(), "Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetPlatforms, String.valueOf(binarySize), null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * The response holds the server reply on success and whatever processReply left on failure.
	 */
	public ServerStatus logPayment(LogPaymentRequest.PaymentData paymentData, StringBuilder outResponse,
			ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		outResponse.setLength(0);
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			res = sendAndProcess(new LogPaymentRequest(this, paymentData), outResponse, status);
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * The current user's password doubles as the session key that every credential check tests.
	 */
	@Override
	public String getSessionKey() {
		return AppMain.appRepository.getCurrentUser().password;
	}

	/**
	 * Reads a text reply until "~E". The timer is restarted after each pass that read bytes, so
	 * the limit measures silence rather than total time, and each pass first sleeps 50 ms.
	 */
	private ReplyStatus readReply(MessageRequest aRequest, StringBuilder outReply) {
		ReplyStatus res = ReplyStatus.TimeOut;
		ReplyTimer timer = new ReplyTimer(getReadTimeout(aRequest), true);
		outReply.setLength(0);
		byte[] readBuf = new byte[2048];
		int offset = 0;
		try {
			int bLen = 2048;
			long bytesCheck = 0;
			int byteCount = 0;
			while (!timer.isExpired()) {
				Thread.sleep(50L);
				if (byteCount > 0)
					timer.markStart();
				do {
					byteCount = inputStream.available();
					if (byteCount <= 0)
						break;
					byteCount = inputStream.read(readBuf, offset, bLen);
					if (byteCount == -1)
						break;
					int dataEnd = offset + byteCount;
					// an odd byte count leaves half a character for the next read
					if (dataEnd % 2 != 0) {
						bLen = readBuf.length - 1;
						offset = 1;
					} else {
						bLen = readBuf.length;
						offset = 0;
					}
					Services.logger.setProgressVisible(false);
					String strGetData = new String(readBuf, "UTF-16LE");
					// Each chunk is decoded from the whole buffer and cut to the received
					// characters, with a leading byte-order mark or two zero bytes dropped.
					outReply.append((readBuf[0] & 0xff) == 255 && (readBuf[1] & 0xfe) == 254
							|| (readBuf[0] & 0xfe) == 254 && (readBuf[1] & 0xff) == 255
							|| readBuf[0] == 0 && readBuf[1] == 0
							? strGetData.substring(1, (dataEnd - offset) / 2)
							: strGetData.substring(0, (dataEnd - offset) / 2));
					// The expected length comes from the first chunk that contains a header; until
					// then it is 0.
					if (bytesCheck == 0)
						bytesCheck = extractMessageLength(outReply.toString());
					if (offset == 1) {
						dataEnd--;
						readBuf[0] = readBuf[dataEnd];
					}
				} while (inputStream.available() > 0);
				if (byteCount == -1)
					break;
				// Completion needs "~E" at the end and at least the declared length: a header
				// announcing 26 characters keeps the read going when only 20 characters ending in
				// "~E" have arrived.
				if (outReply.length() > 0 && outReply.length() >= bytesCheck && outReply.toString().endsWith("~E")) {
					Services.fileOptions.logError(2, "Actual Msg received from server: " + outReply, null);
					// From the 8.2 service pack on, extended-format requests may first get an
					// acknowledgement; when both arrived together only the text after the
					// acknowledgement is kept.
					if (serverVersion.isBefore(ServerVersion.MEPServerVersion8_2SP)
							|| !aRequest.isExtendedFormat() || !isAckInBuilder(outReply, aRequest))
						break;
					Services.fileOptions.logError(2, "Acknowledgement found in reply ************* ", null);
					String actualResponse = extractResponse(outReply);
					outReply.setLength(0);
					if (!StringUtils.isEmpty(actualResponse)) {
						outReply.append(actualResponse);
						break;
					}
					// only the acknowledgement arrived, wait for the actual reply
					timer.setTimeoutSeconds(timeout);
					timer.markStart();
				}
			}
			if (outReply.length() > 0 && outReply.toString().endsWith("~E")) {
				res = ReplyStatus.BytesRead;
				Services.fileOptions.logError(2, "Msg received from server: " + outReply, null);
			} else {
				res = ReplyStatus.TimeOut;
			}
		} catch (Exception e) {
			disconnect();
			res = ReplyStatus.ReadError;
			Services.fileOptions.logError(3, "recvMessage", e);
		}
		Services.logger.setProgressVisible(false);
		return res;
	}

	/**
	 * Returns the text after the first "~E" when there are two, so "ack~Ereply~E" gives "reply~E";
	 * with a single "~E" it returns null, meaning only the acknowledgement arrived.
	 */
	private String extractResponse(StringBuilder resp) {
		String response = null;
		Services.fileOptions.logError(2, "Extracting actual response from reply  ************* ", null);
		int firstEPos = resp.indexOf("~E");
		if (firstEPos != resp.lastIndexOf("~E")) {
			Services.fileOptions.logError(2, "Actual response found in reply  ************* ", null);
			response = resp.substring(firstEPos + 2);
		} else {
			Services.fileOptions.logError(2, "Reply contains only acknowledgement ************* ", null);
		}
		return response;
	}

	/**
	 * Continues a text reply whose first aBytesRead bytes are already in bufData, as handed over
	 * by receiveFile for a table update that turned out not to be binary. An odd byte count is
	 * carried into the read buffer exactly as in receiveUpdateLines, and the update-lines flag is
	 * reset before anything is read.
	 */
	private ReplyStatus readBinaryReply(byte[] bufData, int aBytesRead, StringBuilder outReply) {
		replyComplete = false;
		DatabaseReplicator.useUpdateLines = false;
		ReplyStatus res = ReplyStatus.TimeOut;
		try {
			Thread.sleep(50L);
		} catch (Exception e) {}
		ReplyTimer timer = new ReplyTimer(timeout, true);
		outReply.setLength(0);
		byte[] readBuf = new byte[2048];
		try {
			int bLen;
			int offset;
			if (aBytesRead % 2 != 0) {
				bLen = readBuf.length - 1;
				offset = 1;
			} else {
				bLen = readBuf.length;
				offset = 0;
			}
			if ((bufData[0] & 0xff) == 255 && (bufData[1] & 0xfe) == 254
					|| (bufData[0] & 0xfe) == 254 && (bufData[1] & 0xff) == 255
					|| bufData[0] == 0 && bufData[1] == 0) {
				outReply.append(new String(bufData, "UTF-16LE").substring(1, (aBytesRead - offset) / 2));
			} else {
				outReply.append(new String(bufData, "UTF-16LE").substring(0, (aBytesRead - offset) / 2));
			}
			if (offset == 1)
				readBuf[0] = bufData[aBytesRead - 1];
			while (!timer.isExpired() && !replyComplete) {
				int byteCount;
				while (true) {
					byteCount = inputStream.available();
					if (byteCount <= 0)
						break;
					byteCount = inputStream.read(readBuf, offset, bLen);
					if (byteCount == -1)
						break;
					int dataEnd = offset + byteCount;
					if (dataEnd % 2 != 0) {
						bLen = 2047;
						offset = 1;
					} else {
						offset = 0;
						bLen = 2048;
					}
					Services.logger.setProgressVisible(false);
					if ((readBuf[0] & 0xff) == 255 && (readBuf[1] & 0xfe) == 254
							|| (readBuf[0] & 0xfe) == 254 && (readBuf[1] & 0xff) == 255
							|| readBuf[0] == 0 && readBuf[1] == 0) {
						outReply.append(new String(readBuf, "UTF-16LE").substring(1, (dataEnd - offset) / 2));
					} else {
						outReply.append(new String(readBuf, "UTF-16LE").substring(0, (dataEnd - offset) / 2));
					}
					if (offset == 1)
						readBuf[0] = readBuf[dataEnd - 1];
					if (inputStream.available() <= 0)
						break;
					// large replies may carry update lines that go to a file
					if (outReply.length() > 32000) {
						int index = outReply.toString().indexOf(30);
						String headerString = outReply.toString().substring(0, index);
						if (index == -1)
							break;
						String[] headerVals = StringUtils.splitByChar(headerString, '|');
						if (StringUtils.isEmpty(headerVals[1])) {
							replyComplete = true;
							ReplyStatus updateRes = receiveUpdateLines(outReply);
							if (updateRes == ReplyStatus.BytesRead) {
								if (!StringUtils.isEmpty(headerVals[1]) && !CryptoHelper
										.decryptUpdateFile("updatelines.txt", headerVals[1], StorageLocation.OTHER))
									return ReplyStatus.ResponseErrorRead;
								DatabaseReplicator.useUpdateLines = true;
							}
							return updateRes;
						}
					}
				}
				// Stops on end of stream or a reply ending in "~E"; otherwise waits 200 ms and
				// polls again until the timer expires.
				if (byteCount == -1 || outReply.length() > 0 && outReply.toString().endsWith("~E"))
					break;
				Thread.sleep(200L);
			}
			if (outReply.length() > 0 && outReply.toString().endsWith("~E")) {
				res = ReplyStatus.BytesRead;
				if (AppMain.deviceInfo.isDebugLoggingEnabled())
					Services.fileOptions.logError(2, "Msg received from server: " + outReply, null);
			} else {
				res = ReplyStatus.TimeOut;
			}
		} catch (Exception e) {
			disconnect();
			res = ReplyStatus.ReadError;
			Services.fileOptions.logError(3, "recvMessage", e);
		}
		Services.logger.setProgressVisible(false);
		return res;
	}

	/**
	 * Older table-update path: up to two attempts, each sending the request and receiving the
	 * reply into the update-lines file in OTHER storage.
	 */
	private ReplyStatus exchangeRequest(MessageRequest aRequest, boolean aToMemory, String aTmpFileName,
			StringBuilder outMessage, ByteHolder outMsgData, StorageLocation aStorageLoc) {
		ReplyStatus res = ReplyStatus.NoConnection;
		outMessage.setLength(0);
		for (int i = 0; i < 2 && (res == ReplyStatus.WriteError || res == ReplyStatus.NoConnection); i++) {
			if (!ensureConnected()) {
				disconnect();
				res = ReplyStatus.NoConnection;
				continue;
			}
			try {
				String msgString = aRequest.buildMessage();
				// The built message is decrypted with a key made from the stored user id and
				// encrypted again with one made from the current user's id, so the frame key
				// matches the body.
				if (encryptionEnabled) {
					String plain = CryptoHelper.decryptString(msgString, userId + Services.fileOptions.getKeySuffix());
					encryptionKey = AppMain.appRepository.getCurrentUser().getUserId()
							+ Services.fileOptions.getKeySuffix();
					msgString = CryptoHelper.encryptString(plain, encryptionKey);
				}
				String framed = frameWithKey(msgString);
				if (framed.length() > 0) {
					byte[] data = framed.getBytes("UTF-16LE");
					outputStream.write(data, 0, data.length);
					outputStream.flush();
				} else
					res = ReplyStatus.DataError;
			} catch (Exception e) {
				res = ReplyStatus.WriteError;
			}
			try {
				if (res != ReplyStatus.DataError && res != ReplyStatus.WriteError) {
					if (StringUtils.isEmpty("updatelines.txt"))
						res = requestTempFile(aRequest, outMessage, outMsgData);
					else {
						// Any result other than BytesRead resets the connection and becomes
						// NoConnection, which lets the loop make its second attempt.
						res = exchangeNamedFile(aRequest, "updatelines.txt", outMessage, StorageLocation.OTHER, true);
						if (res == ReplyStatus.WriteError && aRequest.getType() == MessageType2.GetSpecifiedFile) {
							disconnect();
							return ReplyStatus.NoConnection;
						}
					}
					if (res == ReplyStatus.BytesRead) {
						decryptReply(outMessage.toString(), outMessage);
					} else {
						disconnect();
						res = ReplyStatus.NoConnection;
					}
				} else {
					disconnect();
					res = ReplyStatus.NoConnection;
				}
			} catch (Exception ex) {
				// the connection cannot be used anymore
			}
		}
		return res;
	}

	/**
	 * With the newer communication preference, types that Communicator has a message class for are
	 * sent through a fresh exchange, up to two times on WriteError or NoConnection; tryCount only
	 * affects the socket path.
	 */
	private ReplyStatus dispatchRequest(MessageRequest aRequest, boolean aToMemory, String aTmpFileName,
			StringBuilder outMessage, ByteHolder outMsgData, StorageLocation aStorageLoc, int tryCount) {
		if (ClientSession.isNewCommsPref() && Communicator.getMessageClass(aRequest.getType()) != null) {
			ReplyStatus res = ReplyStatus.NoConnection;
			for (int i = 0; i < 2 && (res == ReplyStatus.WriteError || res == ReplyStatus.NoConnection); i++) {
				res = new Communicator(MessageExchangeFactory.createExchange()).sendRequest(
						aRequest.buildMessage(), aRequest.getType(), aToMemory, aTmpFileName, outMessage, outMsgData,
						aStorageLoc);
			}
			return res;
		}
		return sendWithRetry(aRequest, aToMemory, aTmpFileName, outMessage, outMsgData, aStorageLoc, tryCount);
	}

	/**
	 * Resets progress before and ends it after the download; this form asks for retry and sends no
	 * suffix.
	 */
	public ServerStatus download(String userName, String password, String request,
			String completedPrompt, String encryptionKey, String queryString, String[] pathArguments,
			StringHolder outMessage, ArrayList<String> status) {
		Services.logger.resetProgress();
		ServerStatus res = ServerStatus.ClientProcessError;
		outMessage.value = "";
		res = sendTimedRequest(userName, password, request, completedPrompt, encryptionKey, queryString, new Date(),
				pathArguments, outMessage, status, true, null);
		Services.logger.endProgress();
		return res;
	}

	/**
	 * Same as the other download form, but without retry and with a suffix.
	 */
	public ServerStatus download(String userName, String password, String request,
			String completedPrompt, String encryptionKey, String queryString, String[] pathArguments,
			StringHolder outMessage, ArrayList<String> status, String suffix) {
		Services.logger.resetProgress();
		ServerStatus res = ServerStatus.ClientProcessError;
		outMessage.value = "";
		res = sendTimedRequest(userName, password, request, completedPrompt, encryptionKey, queryString, new Date(),
				pathArguments, outMessage, status, false, suffix);
		Services.logger.endProgress();
		return res;
	}

	/**
	 * Uses the text-reply path directly; progress is ended only when the request was actually
	 * sent.
	 */
	public ServerStatus callFunction(String environment, String userName, String deviceId, String roleId,
			String elementId, String utcTime, String fclockTime, String transactionGroup, String payload, StringBuilder response,
			ArrayList<String> status, String timeReference) {
		Services.logger.resetProgress();
		ServerStatus res = ServerStatus.ClientProcessError;
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			res = sendAndProcessRetry(new FunctionCallRequest(this, environment, userName, deviceId, roleId, elementId, transactionGroup,
					utcTime, fclockTime, payload, timeReference), response, status, 0);
			if (res != ServerStatus.OK)
				response.setLength(0);
			Services.logger.endProgress();
			return res;
		}
		return ServerStatus.IncompleteMessageNotSent;
	}

	/**
	 * aToMemory picks the file-style receive: an empty name keeps the data in memory, a named file
	 * goes to storage; otherwise the reply is read as plain text.
	 */
	private ReplyStatus exchangeFileRequest(MessageRequest aRequest, boolean aToMemory, String aTmpFileName,
			ByteHolder outMsgData, StringBuilder outMessage, StorageLocation aStorageLoc, boolean doDbUpdate) {
		ReplyStatus res = ReplyStatus.NoConnection;
		if (aToMemory) {
			if (StringUtils.isEmpty(aTmpFileName))
				res = requestTempFile(aRequest, outMessage, outMsgData);
			else {
				res = exchangeNamedFile(aRequest, aTmpFileName, outMessage, aStorageLoc, false);
				if (res == ReplyStatus.WriteError && aRequest.getType() == MessageType2.GetSpecifiedFile) {
					// servers that do not know this request drop the connection
					disconnect();
					return ReplyStatus.NoConnection;
				}
			}
		} else {
			res = readReply(aRequest, outMessage);
		}
		return res;
	}

	/**
	 * Each openOutput on the memory store replaces its single buffer, so after decryption or
	 * decompression the buffer holds the last stage; deleting the earlier name then does nothing
	 * because the stored name has already changed.
	 */
	private ReplyStatus requestTempFile(MessageRequest aRequest, StringBuilder outMessage, ByteHolder outMsgData) {
		MemoryTransferStore store = new MemoryTransferStore();
		ReplyStatus res = receiveFile(aRequest, store, "temp.txt", outMessage, false);
		if (res == ReplyStatus.BytesRead && store.buffer != null) {
			outMsgData.data = store.buffer.data;
		}
		return res;
	}

	/**
	 * Finds the first separator byte followed three bytes later by '|', which matches a
	 * two-character first field such as "OK" after the frame header; -1 when there is none.
	 */
	private static int findMessageStart(byte[] bufData, int aBytesRead) {
		for (int i = 0; i < aBytesRead - 3; i++) {
			if (bufData[i] == 30 && bufData[i + 3] == 124) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fills ofs with the message start and then each following separator; at the first miss the
	 * slot gets -1 and later slots keep their previous value, 0 for a new array.
	 */
	private static void locateMessageOffsets(byte[] bufData, int aBytesRead, int[] ofs) {
		ofs[0] = findMessageStart(bufData, aBytesRead);
		if (ofs[0] < 0)
			return;
		for (int i = 1; i < ofs.length; i++) {
			ofs[i] = findByteIndex(bufData, (byte) 30, ofs[i - 1] + 1, aBytesRead);
			if (ofs[i] < 0)
				return;
		}
	}

	/**
	 * Scans from aStartIdx down to 0 inclusive; -1 when the byte is not found.
	 */
	private static int findByteBackward(byte aChar, byte[] aArray, int aStartIdx) {
		for (; aStartIdx >= 0; aStartIdx--) {
			if (aArray[aStartIdx] == aChar)
				return aStartIdx;
		}
		return -1;
	}

	/**
	 * Skips the two byte-order-mark bytes, decodes the rest as UTF-16LE and checks for an
	 * acknowledgement; fewer than 6 bytes cannot hold the mark plus "~S".
	 */
	private boolean isAckInBinary(MessageRequest aRequest, byte[] bufData, int aBytesRead) {
		try {
			if (aBytesRead >= 6) {
				String reply = new String(bufData, 2, aBytesRead - 2, "UTF-16LE");
				if (reply.startsWith("~S") && isAckInBuilder(new StringBuilder(reply), aRequest)) {
					Services.fileOptions.logError(2, "Found acknowledgement in binary reply ------------", null);
					return true;
				}
			}
			return false;
		} catch (Throwable t) {
			// rethrowUnchecked lets checked exceptions such as UnsupportedEncodingException leave
			// this method without declaring them.
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Finds the first "~E" encoded as four UTF-16LE bytes and stores the index just after it, so a
	 * marker at bytes 36 to 39 gives 40; when none is found aSize is left unchanged.
	 */
	private void findAckEnd(byte[] bufData, int aBytesRead, IntHolder aSize) {
		try {
			Services.fileOptions.logError(2, "Finding size of acknowledgement in binary reply ------------", null);
			byte[] byteArray = "~E".getBytes("UTF-16LE");
			int i = 0;
			while (i < aBytesRead) {
				if (byteArray[0] != bufData[i] || byteArray[1] != bufData[i + 1] || byteArray[2] != bufData[i + 2]
						|| byteArray[3] != bufData[i + 3]) {
					i++;
					continue;
				}
				Services.fileOptions.logError(2, "Found ack EOM at ::" + i + "  --------------------", null);
				i += 4;
				Services.fileOptions.logError(2,
						"ACK is  " + new String(bufData, 0, i, "UTF-16LE") + "  --------------------", null);
				Services.fileOptions.logError(2, "Size of acknowledgement in binary reply is------------" + i, null);
				aSize.value = i;
				break;
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Returns ReplyStatus ordinals, or -1 when the bytes cannot be judged yet. UTF-16LE starts
	 * after the two mark bytes and needs 6 bytes, single-byte text starts at 0 and needs 2. The
	 * decrypted text must start with "~S" and have at least two separator segments.
	 */
	private int parseEncodedReply(MessageRequest aRequest, byte[] bufData, int aBytesRead, String enc,
			StringBuilder outReply, IntHolder outStartIdx, IntHolder outSize) throws UnsupportedEncodingException {
		outStartIdx.value = 0;
		outSize.value = 0;
		int start;
		int charLen;
		if (enc.equals("UTF-16LE")) {
			start = 2;
			charLen = 2;
		} else {
			charLen = 1;
			start = 0;
		}
		if (aBytesRead >= charLen * 2 + start) {
			String outString = decryptReply(new String(bufData, start, aBytesRead - start, enc));
			// a reply without the start marker is handled by the caller
			if (outString.startsWith("~S")) {
				String[] errorMessage = new String[3];
				int count = StringUtils.splitIntoArray(outString, '\u001e', errorMessage);
				if (count > 1) {
					// An unrecognised message type gives UnknownRequest, but a non-empty first
					// field in the reply header turns it into ResponseErrorRead, and the error
					// text in the third segment is copied with each '^' replaced by a newline.
					int aReturn = checkReplyHeader(outString, aRequest) == ServerStatus.UnrecognizedMessage
							? ReplyStatus.UnknownRequest.ordinal()
							: ReplyStatus.ResponseErrorRead.ordinal();
					String[] headerMsg = new String[2];
					StringUtils.splitIntoArray(errorMessage[1], '|', headerMsg);
					if (headerMsg[0] != null && headerMsg[0].length() > 0) {
						aReturn = ReplyStatus.ResponseErrorRead.ordinal();
						if (count > 2) {
							outReply.append(errorMessage[2].replace('^', '\n'));
							return aReturn;
						}
					}
					return aReturn;
				}
			}
		}
		return -1;
	}

	/**
	 * Resolves the name in the given storage to a full path and receives into a file-backed store.
	 */
	private ReplyStatus exchangeNamedFile(MessageRequest aRequest, String aFileName, StringBuilder outMessage,
			StorageLocation aStorageLoc, boolean aIsUpdateLines) {
		String path = FileStorage.getFullPath(AppMain.appRepository, aFileName, aStorageLoc);
		return receiveFile(aRequest, new FileTransferStore(), path, outMessage, aIsUpdateLines);
	}

	/**
	 * Decompresses gzip data in 256000-byte chunks, setting progress to a running chunk count that
	 * starts at 2; out is always flushed and closed, and failures are logged and rethrown as
	 * IOException through rethrowUnchecked.
	 */
	private void decompressStream(InputStream in, OutputStream out) {
		try {
			try {
				byte[] buffer = new byte[256000];
				GZIPInputStream decompresser = new GZIPInputStream(in);
				int chunkCount = 1;
				while (true) {
					int read = decompresser.read(buffer, 0, buffer.length);
					if (read == -1)
						return;
					chunkCount++;
					Services.logger.setProgress(chunkCount);
					out.write(buffer, 0, read);
				}
			} catch (Exception e) {
				Services.fileOptions.logError(1, "Exception Occured in decompressing the file:", e);
				throw new IOException(e.getMessage());
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (Exception e) {}
				}
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * An empty key means the data was not encrypted and the name is returned unchanged. Otherwise
	 * the last extension is stripped for the output, so "x.txt.cmp.enc" becomes "x.txt.cmp".
	 * Table-update data uses its own decryption routine, and the encrypted input is deleted
	 * whether or not decryption worked; a failure returns null with a message in outError.
	 */
	private String decryptFile(String aFileName, TransferStore aFileStore, String aKey, StringBuilder outError,
			boolean aIsUpdateLines) {
		if (StringUtils.isEmpty(aKey))
			return aFileName;
		String fName = null;
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			try {
				inStream = aFileStore.openInput(aFileName);
				fName = aFileName.substring(0, aFileName.lastIndexOf('.'));
				outStream = aFileStore.openOutput(fName);
				if (aIsUpdateLines)
					CryptoHelper.decryptTableUpdateStream(inStream, outStream, aKey);
				else
					CryptoHelper.decryptStream(inStream, outStream, aKey);
			} catch (Exception ex) {
				outError.setLength(0);
				outError.append("Error decrypting file");
				fName = null;
			}
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception closeException) {}
			}
			if (outStream != null) {
				try {
					outStream.flush();
					outStream.close();
				} catch (Exception closeException) {}
			}
			aFileStore.delete(aFileName);
		}
		return fName;
	}

	/**
	 * Strips the last extension, so "x.txt.cmp" becomes "x.txt", deletes the compressed input
	 * afterwards and sets progress to 90 whatever the outcome; a failure returns null with a
	 * message in outError.
	 */
	private String decompressFile(String aFileName, TransferStore aFileStore, StringBuilder outError) {
		Services.logger.setProgressStep(Services.logger.getProgress(), 90);
		String fName = null;
		InputStream inStream = null;
		OutputStream outS = null;
		try {
			try {
				inStream = aFileStore.openInput(aFileName);
				fName = aFileName.substring(0, aFileName.lastIndexOf('.'));
				outS = aFileStore.openOutput(fName);
				decompressStream(inStream, outS);
			} catch (Exception ex) {
				outError.setLength(0);
				outError.append("Error decompressing file");
				fName = null;
			}
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception closeException) {}
			}
			if (outS != null) {
				try {
					outS.flush();
					outS.close();
				} catch (Exception closeException) {}
			}
			aFileStore.delete(aFileName);
			Services.logger.setProgress(90);
		}
		return fName;
	}

	// Receives a reply whose header is followed by binary file data and stores the data.
	private ReplyStatus receiveFile(MessageRequest aRequest, TransferStore aFileStore, String aFileName,
			StringBuilder outReply, boolean aIsUpdateLines) {
		// Reads a header and then exactly the announced number of file bytes into aFileStore,
		// followed by a check of the end bytes. The name gets ".cmp" and ".enc" suffixes as the
		// header requires, and those stages are undone after the read in reverse order.
		ReplyStatus res = ReplyStatus.TimeOut;
		IntHolder fileSize = new IntHolder();
		IntHolder dataStart = new IntHolder();
		IntHolder ackSize = new IntHolder();
		// Table-update data is followed by a different end-byte sequence than other file data.
		byte[] expectedBytes = aIsUpdateLines ? ProtocolUtil.emptyBytes : ProtocolUtil.endMarkerBytes;
		byte[] buf = new byte[8192];
		ReplyTimer timer = new ReplyTimer(getReadTimeout(aRequest), true);
		outReply.setLength(0);
		String fName = aFileName;
		int offset = 0;
		boolean isCompressed = false;
		int accumulatedSize = 0;
		int currProg = 0;
		boolean doContinue = true;
		OutputStream fileOutput = null;
		String fileKey = null;
		// Holds header bytes that arrived before the header could be parsed, so the next read is
		// appended to them.
		byte[] previousBuf = null;
		try {
			readLoop:
			while (doContinue && !timer.isExpired()) {
				Thread.sleep(50L);
				// Polls every 50 ms and reads only when bytes are available, so a quiet stream
				// never blocks before the timer can expire.
				if ((bytesRead = inputStream.available()) <= 0
						|| (bytesRead = inputStream.read(buf, offset, buf.length - offset)) <= 0)
					continue;
				// After the first read this loop keeps reading, with the read blocking up to the
				// socket timeout, until a read returns nothing.
				while (true) {
					int dataEnd = offset + bytesRead;
					// Each received chunk restarts the timer, so only a silence longer than the
					// timeout ends the transfer.
					timer.markStart();
					dataStart.value = 0;
					byte[] pendingBuf;
					if (fileSize.value == 0) {
						// the reply header has not been parsed yet
						byte[] extBuf;
						int currByteReadSize;
						// Joins the held partial header with the new bytes before parsing again.
						if (previousBuf != null) {
							extBuf = new byte[previousBuf.length + dataEnd];
							System.arraycopy(previousBuf, 0, extBuf, 0, previousBuf.length);
							System.arraycopy(buf, 0, extBuf, previousBuf.length, dataEnd);
							currByteReadSize = previousBuf.length + dataEnd;
						} else {
							currByteReadSize = dataEnd;
							extBuf = buf;
						}
						// Servers after 8.2 may put an acknowledgement in front of an
						// extended-format reply; its bytes are cut off and the timer switches to
						// the client timeout.
						if (serverVersion.isAfter(ServerVersion.MEPServerVersion8_2)) {
							if (aRequest.isExtendedFormat() && isAckInBinary(aRequest, extBuf, currByteReadSize)) {
								// skip the acknowledgement in front of the reply
								findAckEnd(extBuf, currByteReadSize, ackSize);
								pendingBuf = new byte[extBuf.length];
								System.arraycopy(extBuf, ackSize.value, pendingBuf, 0, currByteReadSize - ackSize.value);
								currByteReadSize -= ackSize.value;
								timer.setTimeoutSeconds(timeout);
								timer.markStart();
							} else
								pendingBuf = extBuf;
						} else
							pendingBuf = extBuf;
						int parseResult;
						if (aIsUpdateLines) {
							parseResult = parseBinaryReply(aRequest, pendingBuf, currByteReadSize, outReply, dataStart,
									fileSize);
							Services.fileOptions.logError(3, "******** **** Reply for TableUpdate is :::" + outReply,
									null);
						} else
							parseResult = parseBinaryHeader(aRequest, pendingBuf, currByteReadSize, outReply,
									dataStart, fileSize);
						// Parser offsets are relative to the buffer without the acknowledgement
						// while buf still holds it, so the acknowledgement size is added back when
						// no join took place.
						if (dataStart.value > 0 && previousBuf == null)
							dataStart.value += ackSize.value;
						// A parsed header switches to writing: the target name is cleared, the key
						// and compression flag are read from the header, and "data" becomes
						// "data.cmp.enc" when both apply.
						if (parseResult == ReplyStatus.BytesRead.ordinal()) {
							if (previousBuf != null) {
								if (currByteReadSize < buf.length) {
									System.arraycopy(pendingBuf, 0, buf, 0, currByteReadSize);
									pendingBuf = buf;
								}
								previousBuf = null;
							} else {
								pendingBuf = buf;
								currByteReadSize = dataEnd;
							}
							aFileStore.delete(aFileName);
							fileKey = extractHeaderValue(outReply.toString());
							isCompressed = hasCompressionFlag(outReply.toString());
							if (isCompressed)
								fName = fName + ".cmp";
							if (!StringUtils.isEmpty(fileKey))
								fName = fName + ".enc";
							if (aIsUpdateLines)
								DatabaseReplicator.useUpdateLines = true;
							fileOutput = aFileStore.openOutput(fName);
							dataEnd = currByteReadSize;
							buf = pendingBuf;
							pendingBuf = previousBuf;
						} else if (aIsUpdateLines && parseResult == ReplyStatus.NonBinaryReply.ordinal()) {
							Services.fileOptions.logError(3,
									"TableUpdate came back as non-binary $$$$$$$$$$$$$$$$$$$$$$", null);
							return readBinaryReply(buf, dataEnd, outReply);
						} else if (parseResult == ReplyStatus.ResponseErrorRead.ordinal()) {
							res = ReplyStatus.ResponseErrorRead;
							doContinue = false;
							offset = 0;
							continue readLoop;
						} else if (parseResult == -1) {
							// the header is incomplete, keep the data for the next read
							if (previousBuf == null) {
								pendingBuf = new byte[dataEnd - ackSize.value];
								System.arraycopy(buf, ackSize.value, pendingBuf, 0, dataEnd - ackSize.value);
							}
						} else
							pendingBuf = previousBuf;
					} else
						pendingBuf = previousBuf;

					// A size of -1 ends the read as BytesRead.
					if (fileSize.value == -1) {
						res = ReplyStatus.BytesRead;
						offset = 0;
						previousBuf = pendingBuf;
						doContinue = false;
						continue readLoop;
					}
					// With no size yet, a held header means another read is needed; with nothing
					// held the read ends as BytesRead with whatever outReply contains.
					if (fileSize.value == 0) {
						if (pendingBuf == null) {
							res = ReplyStatus.BytesRead;
							offset = 0;
							previousBuf = pendingBuf;
							doContinue = false;
							continue readLoop;
						}
						offset = 0;
					} else if (fileOutput == null) {
						offset = 0;
					} else {
						// Writes only up to the announced size: with a size of 10000, a first
						// chunk with data starting at 100 and ending at 8192 writes 8092 bytes,
						// and a following 8192-byte read writes only the remaining 1908.
						int byteCount = dataEnd - dataStart.value;
						int diffSize = fileSize.value - accumulatedSize;
						if (diffSize < byteCount)
							byteCount = diffSize;
						if (byteCount > 0) {
							try {
								fileOutput.write(buf, dataStart.value, byteCount);
							} catch (IOException e) {
								res = ReplyStatus.WriteError;
								offset = 0;
								previousBuf = pendingBuf;
								doContinue = false;
								continue readLoop;
							}
						}
						accumulatedSize += byteCount;
						Services.logger.setProgressVisible(false);
						// Progress is the percentage received and is reported only when it rises.
						int tmpProg = (int) ((double) accumulatedSize / fileSize.value * 100.0);
						if (tmpProg > currProg) {
							Services.logger.setProgress(tmpProg);
							currProg = tmpProg;
						}
						if (accumulatedSize == fileSize.value) {
							// Adding the data start turns the count into the index just after the
							// file data, where the end bytes must begin.
							if (dataStart.value > 0)
								byteCount += dataStart.value;
							if (expectedBytes.length + byteCount <= dataEnd) {
								// the file data must be followed by the expected end bytes
								boolean isExpectedMarkerFound = true;
								for (int i = 0; i < expectedBytes.length; i++) {
									if (buf[byteCount + i] != expectedBytes[i]) {
										isExpectedMarkerFound = false;
										break;
									}
								}
								if (isExpectedMarkerFound) {
									outReply.append("~E");
									res = ReplyStatus.BytesRead;
								} else {
									Services.fileOptions.logError(2,
											"((((( ############# Expected End Bytes did not Match #############)))))",
											null);
									res = ReplyStatus.ReadError;
								}
								offset = 0;
								previousBuf = pendingBuf;
								doContinue = false;
								continue readLoop;
							}
							// keep the bytes after the file data for the next read
							offset = dataEnd - byteCount;
							if (offset > 0) {
								byte[] tempbuf = new byte[offset];
								System.arraycopy(buf, byteCount, tempbuf, 0, offset);
								System.arraycopy(tempbuf, 0, buf, 0, offset);
							}
						} else
							offset = 0;
					}
					// previousBuf is set only after this read, so a held partial header survives
					// into the next pass.
					bytesRead = inputStream.read(buf, offset, buf.length - offset);
					previousBuf = pendingBuf;
					if (bytesRead <= 0)
						continue readLoop;
				}
			}
		} catch (Exception e) {
			// Any exception resets the connection and reports ReadError with the byte counts in
			// the log.
			disconnect();
			res = ReplyStatus.ReadError;
			e.printStackTrace();
			Services.fileOptions.logError(2, " Exception : Bytes read " + String.valueOf(accumulatedSize)
					+ "file size" + String.valueOf(fileSize.value), null);
		} finally {
			// Closing here also makes a memory store capture its bytes, which requestTempFile and
			// decryptFile rely on.
			if (fileOutput != null) {
				try {
					fileOutput.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Decryption runs before decompression because the ".enc" suffix was added last; a failed
		// read deletes the partial file instead.
		if (res == ReplyStatus.BytesRead) {
			Services.fileOptions.logError(2,
					"((((( ############# proceeding to decrypt from stream #############)))))", null);
			String decryptedName = decryptFile(fName, aFileStore, fileKey, outReply, aIsUpdateLines);
			if (decryptedName == null)
				res = ReplyStatus.DataError;
			else if (isCompressed && decompressFile(decryptedName, aFileStore, outReply) == null)
				res = ReplyStatus.DataError;
		} else {
			aFileStore.delete(fName);
		}
		return res;
	}

	/**
	 * Writes "~S", the raw file bytes in 16384-byte chunks and "~E" directly to the socket as
	 * single-byte data, without the UTF-16 frame. The timer restarts for each chunk, so the
	 * timeout limits a single write, not the whole file.
	 */
	private ServerStatus sendFileChunks(String fName, String localPath, StorageLocation aStorageLoc) {
		ServerStatus aStatus = ServerStatus.OK;
		ReplyTimer timer = new ReplyTimer(timeout, false);
		byte[] buf = new byte[16384];
		File lFile;
		if (StringUtils.isEmpty(localPath)) {
			lFile = new File(FileStorage.getFullPath(AppMain.appRepository, fName, aStorageLoc));
		} else
			lFile = new File(fName);
		FileInputStream lInputStream = null;
		try {
			// A file that cannot be opened leaves the stream null, so only the start and end
			// markers are sent.
			lInputStream = new FileInputStream(lFile);
		} catch (FileNotFoundException e) {}
		long fileSize = lFile.length();
		long byteCount = 0;
		boolean isStartMarker = true;
		boolean doContinue = true;
		do {
			timer.start();
			int aBytesRead;
			if (isStartMarker) {
				try {
					byte[] bytes = "~S".getBytes("US-ASCII");
					aBytesRead = bytes.length;
					for (int i = 0; i < bytes.length; i++) {
						buf[i] = bytes[i];
					}
				} catch (Exception e) {
					aBytesRead = 0;
				}
				isStartMarker = false;
			} else {
				if (lInputStream != null) {
					try {
						aBytesRead = lInputStream.read(buf, 0, 16384);
					} catch (IOException e) {
						aBytesRead = 0;
					}
				} else
					aBytesRead = 0;
				if (aBytesRead <= 0) {
					try {
						byte[] bytes = "~E".getBytes("US-ASCII");
						aBytesRead = bytes.length;
						for (int i = 0; i < bytes.length; i++) {
							buf[i] = bytes[i];
						}
						doContinue = false;
					} catch (Exception e) {
						aBytesRead = 0;
					}
				}
			}
			byteCount += aBytesRead;
			// The marker bytes are counted as well, so the percentage can pass 100 slightly at the
			// end.
			double progress = (double) byteCount / fileSize;
			Services.logger.setProgress((int) (progress * 100.0));
			try {
				outputStream.write(buf, 0, aBytesRead);
				outputStream.flush();
			} catch (Exception e) {
				aStatus = ServerStatus.SocketError;
				doContinue = false;
			}
			if (timer.isExpired()) {
				aStatus = ServerStatus.CommTimeOut;
				break;
			}
		} while (doContinue);
		if (lInputStream != null) {
			try {
				lInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return aStatus;
	}

	/**
	 * Replaces the first ';' entry of the point list with the capture area scaled by display
	 * density, so a density of 2.0 gives "960x440;"; every following entry is kept and ends with
	 * ';'.
	 */
	public ServerStatus sendSignature(String sKey, String sSignature, String signatureUrl, String sEncions,
			ArrayList<String> outResponse) {
		ServerStatus res = ServerStatus.ClientProcessError;
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			String[] point = StringUtils.splitByChar(sEncions, ';');
			double lDensity = SignatureCapture.displayDensity;
			point[0] = String.valueOf((int) (lDensity * 480.0)) + "x" + String.valueOf((int) (220.0 * lDensity)) + ";";
			String points = point[0];
			for (int i = 1; i < point.length; i++)
				points = points + point[i] + ";";
			res = sendAndProcess(new SignatureCaptureRequest(this, sKey, sSignature, signatureUrl, points),
					new StringBuilder(), outResponse);
		} else {
			res = ServerStatus.IncompleteMessageNotSent;
		}
		return res;
	}

	/**
	 * Clears status first; the environment list is returned on OK only.
	 */
	public ServerStatus getEnvironmentList(StringHolder outEnvironmentList, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		status.clear();
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetEnvironmentList);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				EmptyRequest req = new EmptyRequest(MessageType2.GetEnvironmentList, false, this);
				StringBuilder resp = new StringBuilder();
				res = sendAndProcess(req, resp, status);
				if (res == ServerStatus.OK) {
					outEnvironmentList.value = resp.toString();
				}
				binarySize = resp.length();
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.GetEnvironmentList.toString(),
						"Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.GetEnvironmentList, String.valueOf(binarySize), null,
						String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * An unrecognised request means a 7.7 server, any other failure falls back to the latest
	 * version, and success parses the trimmed reply; both static version fields get the result.
	 */
	public ServerStatus getServerVersion(ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.ServerVersion);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			status.clear();
			EmptyRequest req = new EmptyRequest(MessageType2.ServerVersion, false, this);
			StringBuilder response = new StringBuilder();
			res = sendAndProcess(req, response, status);
			if (res == ServerStatus.UnrecognizedMessage)
				serverVersion = ServerVersion.MEPServerVersion7_7;
			else if (res != ServerStatus.OK)
				serverVersion = ServerVersion.MEPServerVersionLatest;
			else
				serverVersion = parseServerVersion(response.toString().trim());
			ProtocolUtil.serverVersion = serverVersion;
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.ServerVersion.toString(), "Exec time is " + time);
				Metrics.writeCommMessageRecord(MessageType.ServerVersion, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Public entry for the full database update.
	 */
	public ServerStatus requestDbUpdate(String appName, String fileName, String dbHash, String[] aOptList,
			StringHolder outMessage, ArrayList<String> status) {
		return requestDbUpdateCore(appName, fileName, dbHash, aOptList, outMessage, status);
	}

	/**
	 * Passes null for status, so server error text is not returned to the caller.
	 */
	public ServerStatus requestDatabaseSync(String tableName, String environment, String[] parameters,
			StringHolder outMessage, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.RequestDatabaseSync);
		Stopwatch sw = new Stopwatch(enableMetrics);
		try {
			if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
				if (deviceInfo == null)
					deviceInfo = new AppConfigDataSource();
				DatabaseSyncRequest req = new DatabaseSyncRequest(this, tableName, environment, parameters,
						deviceInfo.getGlobalConfigurableValues());
				StringBuilder resp = new StringBuilder();
				res = sendAndProcess(req, resp, null);
				if (res == ServerStatus.OK) {
					outMessage.value = resp.toString();
				}
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.RequestDatabaseSync.toString(), "Exec time is " + time + " Binary size is 0");
				Metrics.writeCommMessageRecord(MessageType.RequestDatabaseSync, null, null, String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Needs non-empty size and hash as well as credentials. The reply goes through
	 * exchangeWithUpdate and processReply, so no auth renewal is attempted, and the reply status
	 * is mapped to a ServerStatus here; other statuses leave ClientProcessError.
	 */
	public ServerStatus requestTableUpdate(String request, String completedPrompt, String dbSize, String dbHash,
			boolean isReqForFullUpdate, String[] aOptList, StringHolder outMessage, ArrayList<String> status) {
		ServerStatus res = ServerStatus.ClientProcessError;
		outMessage.value = "";
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.RequestTableUpdate);
		Stopwatch sw = new Stopwatch(enableMetrics);
		long binarySize = 0;
		try {
			if (!StringUtils.isEmpty(dbSize) && !StringUtils.isEmpty(dbHash)) {
				if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
					if (deviceInfo == null)
						deviceInfo = new AppConfigDataSource();
					MessageRequest req = new TableUpdateRequest(this, request, completedPrompt, dbSize, dbHash,
							isReqForFullUpdate, aOptList, deviceInfo.getGlobalConfigurableValues());
					// Marks the request to include the client type.
					req.setSendClientType(true);
					StringBuilder outReply = new StringBuilder();
					ReplyStatus rs = exchangeWithUpdate(req, outReply);
					if (rs == ReplyStatus.BytesRead) {
						StringBuilder processedReply = new StringBuilder();
						res = processReply(outReply.toString(), req, processedReply, null);
						if (res == ServerStatus.OK) {
							outMessage.value = processedReply.toString();
						}
					} else if (rs == ReplyStatus.TimeOut) {
						res = ServerStatus.CommTimeOut;
					} else if (rs == ReplyStatus.NoConnection) {
						res = ServerStatus.CannotConnect;
					} else if (rs == ReplyStatus.ReadError || rs == ReplyStatus.WriteError) {
						res = ServerStatus.SocketError;
					}
					binarySize = outReply.length();
				} else
					res = ServerStatus.IncompleteMessageNotSent;
			} else {
				res = ServerStatus.IncompleteMessageNotSent;
			}
		} finally {
			if (enableMetrics) {
				long time = sw.elapsedMillis();
				Log.d(MessageType.RequestTableUpdate.toString(),
						"Exec time is " + time + " Binary size is " + binarySize);
				Metrics.writeCommMessageRecord(MessageType.RequestTableUpdate, String.valueOf(binarySize), null,
						String.valueOf(time), null);
			}
		}
		return res;
	}

	/**
	 * Stops at whichever comes first, aEnd or the array end; -1 when not found.
	 */
	private static int findByteIndex(byte[] aData, byte aByte, int aStart, int aEnd) {
		for (int i = aStart; i < aEnd && i < aData.length; i++) {
			if (aData[i] == aByte) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Servers after 8.2 use the configured communication timeout; for older servers
	 * extended-format requests use the client timeout and all others the configured one.
	 */
	private int getReadTimeout(MessageRequest aRequest) {
		if (serverVersion.isAfter(ServerVersion.MEPServerVersion8_2))
			return AppMain.appRepository.configStore.getCommTimeOut();
		if (aRequest.isExtendedFormat())
			return timeout;
		return AppMain.appRepository.configStore.getCommTimeOut();
	}

	/**
	 * Decrypts the text up to and including the first "~E", then checks that its timestamp matches
	 * the request and its type is Acknowledgement.
	 */
	private boolean isAckInBuilder(StringBuilder aBuilder, MessageRequest aRequest) {
		Services.fileOptions.logError(2, "Checking for Acknowledgement  ************* ", null);
		StringBuilder ackFile = new StringBuilder();
		ArrayList<String> status = new ArrayList<String>();
		String[] response = new String[3];
		// the acknowledgement is encrypted by the server
		decryptReply(aBuilder.substring(0, aBuilder.indexOf("~E") + 2), ackFile);
		Services.fileOptions.logError(2, "After Decryption acknowledgement is  ============ " + ackFile.toString(),
				null);
		StringUtils.splitIntoArray(ackFile.toString(), '\u001e', response);
		String[] headerValues = StringUtils.splitByChar(response[1], '|');
		String[] labelValuePair = new String[2];
		String timeStamp = "";
		String msgType = "";
		for (int i = 0; i < headerValues.length; i++) {
			StringUtils.splitIntoArray(headerValues[i], '^', labelValuePair);
			if ("MSG".equals(labelValuePair[0]))
				msgType = labelValuePair[1];
			else if ("TSTMP".equals(labelValuePair[0]))
				timeStamp = labelValuePair[1];
		}
		return aRequest.getTimestamp().equals(timeStamp) && msgType.equals(MessageType2.Acknowledgement.getValue());
	}

	/**
	 * Writes the config values into filePath in OTHER storage, then loads that file even when the
	 * request failed; load errors are only logged.
	 */
	public ServerStatus getConfigValues(StringBuilder response, String appName, ArrayList<String> status,
			String filePath) {
		AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Comm,
				"Getting Config Values from Server for app : %s", appName);
		ServerStatus res = ServerStatus.ClientProcessError;
		if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(getSessionKey())) {
			res = sendAndProcess(new AppConfigRequest(this, appName), filePath, response, null,
					StorageLocation.OTHER, status, 0);
			if (res == ServerStatus.ErrorReply && response.length() > 0) {
				if (status != null) {
					status.add(response.toString());
				}
				response.setLength(0);
			}
			ConfigValuesLoader loader = new ConfigValuesLoader();
			try {
				loader.loadFile(filePath, appName);
			} catch (Exception e) {
				Services.fileOptions.logError(2, "Failed to get config values", e);
			}
			return res;
		}
		return ServerStatus.IncompleteMessageNotSent;
	}

	/**
	 * Stores the table in the app's file name under OTHER storage; ErrorReply text replaces
	 * anything in status and the response is cleared before metrics are written.
	 */
	public ServerStatus getDecisionTable(StringBuilder response, ArrayList<String> status, AppIdentifier app) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.GetDecisionTable);
		boolean logFailure = Metrics.shouldLogCommErrorMetric();
		Stopwatch sw = new Stopwatch(enableMetrics);
		long time;
		if (!hasCredentials()) {
			res = ServerStatus.IncompleteMessageNotSent;
			time = 0;
		} else {
			MessageRequest req = new DecisionTableRequest(this, app.getPrefix(), app.getEnvironment(),
					app.getPromoLevel(), app.getVersion(), app.getBuild());
			res = sendAndProcess(req, app.getFileName(), response, null, StorageLocation.OTHER, status, 0);
			time = sw.elapsedMillis();
		}
		if (res == ServerStatus.ErrorReply && response.length() > 0) {
			if (status != null) {
				status.clear();
				status.add(response.toString());
			}
			response.setLength(0);
		}
		if (enableMetrics && res == ServerStatus.OK) {
			Log.d(MessageType.GetDecisionTable.toString(), "Exec time is " + time + " Binary size is 0");
			MessageType msgType = MessageType.GetDecisionTable;
			Metrics.writeCommMessageRecord(msgType, msgType.isOfflineAllowed() ? String.valueOf(0) : null, null, String.valueOf(time),
					null);
		} else if (logFailure && res != ServerStatus.OK)
			Metrics.writeCommErrorRecord(MessageType.GetDecisionTable.toString(), response.toString(),
					MessageType2.GetDecisionTableFile, String.valueOf(time));
		return res;
	}

	/**
	 * Sends the given key-value entries in order with the request and writes either a success or
	 * an error metric.
	 */
	ServerStatus updateServerTable(String prefix, String environment, String promoLevel, String version, String build,
			ArrayList<AbstractMap.SimpleEntry<String, String>> entries, StringBuilder response,
			ArrayList<String> errors) {
		ServerStatus res = ServerStatus.ClientProcessError;
		boolean enableMetrics = Metrics.shouldLogAuthMetric(MessageType.UpdateServerTable);
		boolean logFailure = Metrics.shouldLogCommErrorMetric();
		Stopwatch sw = new Stopwatch(enableMetrics);
		long time;
		if (!hasCredentials()) {
			res = ServerStatus.IncompleteMessageNotSent;
			time = 0;
		} else {
			UpdateServerTableRequest req = new UpdateServerTableRequest(this, prefix, environment, promoLevel,
					version, build);
			req.setEntries(entries);
			res = sendAndProcess(req, response, errors);
			time = sw.elapsedMillis();
		}
		if (enableMetrics && res == ServerStatus.OK)
			Metrics.writeCommMessageRecord(MessageType.UpdateServerTable, null, null, String.valueOf(time), null);
		else if (logFailure && res != ServerStatus.OK)
			Metrics.writeCommErrorRecord(MessageType.UpdateServerTable.toString(), response.toString(),
					MessageType2.UpdateServerTable, String.valueOf(time));
		return res;
	}

	/**
	 * The cast is unchecked because of erasure, so checked exceptions pass through methods that do
	 * not declare them; the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	// Keeps a received file in memory.
	private static class MemoryTransferStore implements TransferStore {
		private String fileName = null;
		private ByteCaptureStream buffer = null;

		@Override
		public InputStream openInput(String fileName) {
			String current = this.fileName;
			return current != null && buffer != null && current.equalsIgnoreCase(fileName)
					? new ByteArrayInputStream(buffer.data)
					: new ByteArrayInputStream(new byte[0]);
		}

		@Override
		public void delete(String fileName) {
			String current = this.fileName;
			if (current != null && current.equalsIgnoreCase(fileName)) {
				this.fileName = null;
				buffer = null;
			}
		}

		@Override
		public OutputStream openOutput(String fileName) {
			this.fileName = fileName;
			buffer = new ByteCaptureStream();
			return buffer;
		}
	}

	/**
	 * Creates missing parent directories before opening, and rethrows any failure unchecked.
	 */
	private static class FileTransferStore implements TransferStore {
		@Override
		public OutputStream openOutput(String fileName) {
			try {
				File file = new File(fileName);
				if (!file.getParentFile().exists())
					file.getParentFile().mkdirs();
				return new FileOutputStream(fileName);
			} catch (Throwable t) {
				throw rethrowUnchecked(t);
			}
		}

		@Override
		public InputStream openInput(String fileName) {
			try {
				return new FileInputStream(fileName);
			} catch (Throwable t) {
				throw rethrowUnchecked(t);
			}
		}

		@Override
		public void delete(String fileName) {
			new File(fileName).delete();
		}

		private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Lets receiveFile, decryptFile and decompressFile run the same steps against disk files or
	 * memory.
	 */
	private interface TransferStore {
		OutputStream openOutput(String fileName);

		InputStream openInput(String fileName);

		void delete(String fileName);
	}

	// Keeps the written bytes once the stream is closed.
	private static class ByteCaptureStream extends ByteArrayOutputStream {
		/**
		 * Filled only by close, so it stays null while the stream is still open.
		 */
		private byte[] data;

		ByteCaptureStream() {}

		@Override
		public void close() throws IOException {
			data = super.toByteArray();
			super.close();
		}
	}

	/**
	 * Timeout helper that tracks wall-clock time since the last restart.
	 */
	private static class ReplyTimer {
		private long timeoutMillis;
		private long startTime;

		public ReplyTimer(int timeoutSeconds, boolean start) {
			// Converts seconds to milliseconds, so 30 gives 30000; a product that wraps negative
			// is replaced by Integer.MAX_VALUE.
			timeoutMillis = timeoutSeconds * 1000;
			if (timeoutMillis < 0)
				timeoutMillis = Integer.MAX_VALUE;
			startTime = 0;
			if (start)
				this.start();
		}

		/**
		 * Changes only the limit; callers restart the count with markStart.
		 */
		public void setTimeoutSeconds(int timeoutSeconds) {
			timeoutMillis = timeoutSeconds * 1000;
			if (timeoutMillis < 0)
				timeoutMillis = Integer.MAX_VALUE;
		}

		public void markStart() {
			startTime = new Date().getTime();
		}

		public void start() {
			markStart();
		}

		public boolean isExpired() {
			// A timer that was never started has startTime 0 and never expires.
			return startTime > 0 && new Date().getTime() - startTime > timeoutMillis;
		}
	}
}
