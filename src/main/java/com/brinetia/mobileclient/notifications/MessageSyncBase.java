/*
 * Shared server calls for notification message syncing, all going through the client of
 * AppMain.appRepository. The two fetch methods download the message list; one of them also fills
 * in each message's details. markMessage sends a status change. When the server times out or
 * cannot be reached, it instead stores a transaction record made of a request header and a
 * delimited key, so the change can be sent later.
 */
package com.brinetia.mobileclient.notifications;

import app.comm.status.ProtocolUtil;
import app.comm.status.ServerStatus;
import app.login.ClientSession;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;

public abstract class MessageSyncBase {
	
	protected final ArrayList<NotificationMessage> fetchMessages() throws Exception {
		
		ArrayList<NotificationMessage> messageList = new ArrayList<NotificationMessage>();
		ArrayList<String> resultsList = new ArrayList<String>();
		// The server fills messageList with the messages; resultsList is passed in but not read
		// here.
		ServerStatus status = AppMain.appRepository.client.getNotificationList(messageList, resultsList);
		if (status != ServerStatus.OK) {
			throw new Exception("Error downloading Messages from server");
		}

		for(NotificationMessage m : messageList) {
			// Each message is completed in place with a further server call per message; the
			// return value of that call is not checked.
			AppMain.appRepository.client.getNotification(m);
		}
		return messageList;
	}
	
	/**
	 * Same list request as fetchMessages, without the per-message detail calls.
	 */
	protected final ArrayList<NotificationMessage> fetchMessageList() throws Exception {

		ArrayList<NotificationMessage> messageList = new ArrayList<NotificationMessage>();
		ArrayList<String> resultsList = new ArrayList<String>();
		ServerStatus status = AppMain.appRepository.client.getNotificationList(messageList, resultsList);
		if (status != ServerStatus.OK) {
			throw new Exception("Error retrieving MessageList from server");
		}
		return messageList;
	}
	
	private String buildMessageKey(String userid, String messageid, String status) {
		
		char delimiter = ProtocolUtil.getDelimiter();
		// Each part is followed by the delimiter, including the last: with ';' as delimiter, "u1",
		// "m7", "R" gives "u1;m7;R;".
		return userid + delimiter +
				messageid + delimiter +
				status + delimiter;
	}

	protected final void updateMessage(NotificationMessage m) {
		AppMain.appRepository.client.getNotification(m);

	}
	
	protected final void markMessage(String userid, String messageId, String status) throws Exception {
		
		ClientSession session = AppMain.appRepository;
		
		ArrayList<String> messages = new ArrayList<String>();
		// Only a timeout or a failed connection leads to queuing below; any other result returns
		// without queuing or throwing.
		ServerStatus result = session.client.markNotification(userid, messageId, status, messages);
		
		// if the server could not be reached, hand the request over for sending later
		if (result == ServerStatus.CommTimeOut || result == ServerStatus.CannotConnect) {
			
			String marker = buildMessageKey(userid, messageId, status);
			// The record stores the header and key built here; a false result from addTransRecord
			// becomes an exception.
			if (session.addTransRecord(0, buildRequestHeader(session), marker, null) == false) {
				throw new Exception("Error in Sending MarkNotificationMsg to Server ");
			}
		}
	}
	
	private String buildRequestHeader(ClientSession session) {

		// Produces
		// TYPE:M|SITM:NOTIFCENTER|SENV:<appProduct>|SVER:<sessionVersion>|SPRO:<appProduct>|, with
		// appProduct used for both SENV and SPRO.
		String header = String.format("%s%c%c%c",
				"TYPE",
				':', 'M', '|') +
				
				String.format("%s%c%s%c",
				"SITM",
				':', "NOTIFCENTER", '|') +
				
				String.format("%s%c%s%c",
				"SENV",
				':', session.appProduct, '|') +
				
				String.format("%s%c%s%c",
				"SVER",
				':', session.sessionVersion, '|') +
				
				String.format("%s%c%s%c",
				"SPRO",
				':', session.appProduct, '|');

		return header;
	}
}
