/*
 * Wraps one CommClient so callers on different threads can share it. Every server request method
 * enters a synchronized block on the private lock, forwards its arguments unchanged and returns
 * the client's ServerStatus, so only one request runs through this instance at a time and other
 * callers block until it returns. The setters for timeout, user, language, platform, org and
 * connection mode, the two getters, isSocketConnected and disconnect forward without the lock, so
 * they can run while a request is in progress. The lock is per instance, so serialization holds
 * only among callers sharing the same ThreadSafeClient.
 */
package app.comm;

import app.cache.list.StorageLocation;
import app.comm.status.ConnectionMode;
import app.comm.status.LogPaymentRequest;
import app.comm.status.MessageType2;
import app.comm.status.ServerStatus;
import app.engine.AppIdentifier;
import app.util.FlagBox;
import app.util.StringHolder;

import com.brinetia.mobileclient.notifications.NotificationMessage;

import java.util.AbstractMap;
import java.util.ArrayList;

public class ThreadSafeClient {
	/**
	 * Created once in the constructor and never replaced, so every call reaches the same client
	 * object.
	 */
	private CommClient client;

	// Serializes calls to the server made from different threads.
	private final Object lock;

	/**
	 * The lock is a private object rather than this, so outside code synchronizing on a
	 * ThreadSafeClient cannot hold up requests.
	 */
	public ThreadSafeClient(){
		client = new CommClient();
		lock = new Object();
	}

	/**
	 * Not synchronized; a new timeout reaches the client even while another thread's request holds
	 * the lock.
	 */
	public void setTimeoutSeconds(int timeout){
		client.setTimeoutSeconds(timeout);
	}
	public int getTimeout(){
		return client.getTimeout();
	}
	public void setUserId(String userId){
		client.setUserId(userId);
	}
	/**
	 * Sets the language code that each request sends in its LANG field.
	 */
	public void setLanguageCode(String languageCode){
		client.setLanguageCode(languageCode);
	}
	/**
	 * Sets the platform id that each request carries.
	 */
	public void setPlatformId(String platformId){
		client.setPlatformId(platformId);
	}
	/**
	 * Forwards to setLicenseMode despite this setter's name.
	 */
	public void setListener(ConnectionMode connectionAvailable){
		client.setLicenseMode(connectionAvailable);
	}

	/**
	 * Sets the org id that each request sends in its ORG field.
	 */
	public  void setOrgId(String orgId){
		client.setOrgId(orgId);
	}
	public String getUserName(){
		return client.getUserName();
	}
	
	/**
	 * Unlocked, so it can be polled while a request is running.
	 */
	public boolean isSocketConnected(){
		return client.isSocketConnected();
	}

	/**
	 * Waits for any request in progress to return before logging off.
	 */
	public ServerStatus logOffUser(){
		synchronized (lock) {
			return client.logOffUser();
		}
	}

	/**
	 * Not synchronized, so disconnect can reach the client while another thread is inside a locked
	 * request.
	 */
	public void disconnect() {
		client.disconnect();
	}

	public ServerStatus terminateUser(ArrayList<String> errors){
		synchronized (lock) {
			return client.terminateUser(errors);
		}
	}

	/**
	 * The lock covers only this call; the response builder and error list belong to the caller and
	 * are read after the lock is released.
	 */
	public ServerStatus logLocationData(String locationData, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.logLocationData(locationData, serverResponse, errors);
		}
	}

	/**
	 * passwordSent is passed through unchanged to sendCommand.
	 */
	public ServerStatus sendCommand(MessageType2 message, boolean passwordSent, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendCommand(message, passwordSent, serverResponse, errors);
		}
	}

	public ServerStatus getSpecifiedFile(String fileName, String targetFileName, ArrayList<String> errors){
		synchronized (lock) {
			return client.getSpecifiedFile(fileName, targetFileName, errors);
		}
	}

	/**
	 * Forwards to the client's sendRequest, with path, payload and token in that order.
	 */
	public ServerStatus runTriple(String path, String payload, String token, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendRequest(path, payload, token, serverResponse, errors);
		}
	}

	public ServerStatus getHelpUrl(String url, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getHelpUrl(url, serverResponse, errors);
		}
	}

	/**
	 * Like every request method here, blocks until no other thread holds the lock.
	 */
	public ServerStatus getServerVersion(ArrayList<String> errors) {
		synchronized (lock) {
			return client.getServerVersion(errors);
		}
	}

	/**
	 * Changes the user's password from oldPassword to newPassword.
	 */
	public ServerStatus changePassword(String oldPassword, String newPassword, StringBuilder content, ArrayList<String> errors) {
		synchronized (lock) {
			return client.changePassword(oldPassword, newPassword, content, errors);
		}
	}

	public ServerStatus getAppList(StringBuilder content, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAppList(content, errors);
		}
	}

	public ServerStatus getAppFile(String fileName, StringBuilder contents, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAppFile(fileName, contents, errors);
		}
	}

	public ServerStatus getConfigValues(StringBuilder response, String appName, ArrayList<String> errors, String filePath) {
		synchronized (lock) {
			return client.getConfigValues(response, appName, errors, filePath);
		}
	}

	/**
	 * The app identifier goes last, matching the client's parameter order.
	 */
	public ServerStatus getDecisionTable(StringBuilder content, ArrayList<String> errors, AppIdentifier app) {
		synchronized (lock) {
			return client.getDecisionTable(content, errors, app);
		}
	}

	public ServerStatus getAssetListForApp(String appId, ArrayList<String[]> assets, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAssetListForApp(appId, assets, errors);
		}
	}

	public ServerStatus getAppAsset(String assetId, String fileName, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAppAsset(assetId, fileName, errors);
		}
	}

	/**
	 * Sends an Output message. The ten fields are passed in exactly this order.
	 */
	public ServerStatus sendOutput(String userName, String password, String serialNumber, String osVersion,
								   String platform, String languageHeader, String imei, String wls, String wifi, String correlationId) {
		synchronized (lock) {
			return client.sendOutput(userName, password, serialNumber, osVersion, platform, languageHeader, imei, wls, wifi, correlationId);
		}
	}

	public ServerStatus sendEmail(String subject, String ccAddress, String toAddress, String sender, String message, boolean isHtml,
								   boolean requestReceipt, ArrayList<String> recipients, StringBuilder response, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendEmail(subject, ccAddress, toAddress, sender, message, isHtml, requestReceipt, recipients, response, errors);
		}
	}

	public ServerStatus checkElectronicSignature(String signerId, String signatureData, FlagBox verified, ArrayList<String> errors) {
		synchronized (lock) {
			return client.checkElectronicSignature(signerId, signatureData, verified, errors);
		}
	}

	/**
	 * The lock is held until the client's sendFile returns, so other threads' requests wait
	 * through the whole transfer call.
	 */
	public ServerStatus sendFile(String fileName, String localPath, boolean sendFileSize, ArrayList<String> errors, StorageLocation location) {
		synchronized (lock) {
			return client.sendFile(fileName, localPath, sendFileSize, errors, location);
		}
	}

	public ServerStatus getTableColumns(String environment, String tableName, String columnFilter, StringHolder columnList) {
		synchronized (lock) {
			return client.getTableColumns(environment, tableName, columnFilter, columnList);
		}
	}

	public ServerStatus getPlatforms(String platformName, StringHolder platformList, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getPlatforms(platformName, platformList, errors);
		}
	}

	public ServerStatus logPayment(LogPaymentRequest.PaymentData payment, StringBuilder result, ArrayList<String> errors) {
		synchronized (lock) {
			return client.logPayment(payment, result, errors);
		}
	}

	/**
	 * Nine-argument overload; it forwards to the client overload of the same shape.
	 */
	public ServerStatus download(String request, String callTime, String registry, String filter, String scope, String profile,
									   String[] records, StringHolder dateModified, ArrayList<String> errors) {
		synchronized (lock) {
			return client.download(request, callTime, registry, filter, scope, profile, records, dateModified, errors);
		}
	}

	/**
	 * Differs from the first overload only by the trailing method argument, which selects the
	 * ten-parameter client overload.
	 */
	public ServerStatus download(String startTime, String sender, String port, String path, String scope, String profile,
			String[] preferences, StringHolder responseData, ArrayList<String> errors, String method) {

		synchronized (lock) {
            return client.download(startTime, sender, port, path, scope, profile, preferences, responseData, errors, method);
		}
	}

	/**
	 * Twelve arguments forwarded in the same order; timeReference comes after response and errors.
	 */
	public ServerStatus callFunction(String environment, String userName, String deviceId, String roleId, String elementId,
											 String utcTime, String fclockTime, String transactionGroup, String payload, StringBuilder response, ArrayList<String> errors, String timeReference) {
		synchronized (lock) {
			return client.callFunction(environment, userName, deviceId, roleId, elementId, utcTime, fclockTime, transactionGroup, payload, response, errors, timeReference);
		}
	}

	public ServerStatus sendSignature(String deviceName, String deviceId, String localeName, String sharedSecret, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendSignature(deviceName, deviceId, localeName, sharedSecret, errors);
		}
	}

	public ServerStatus getEnvironmentList(StringHolder environmentList, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getEnvironmentList(environmentList, errors);
		}
	}

	public ServerStatus requestDbUpdate(String savePath, String stamp, String password, String[] records, StringHolder callback, ArrayList<String> errors) {
		synchronized (lock) {
			return client.requestDbUpdate(savePath, stamp, password, records, callback, errors);
		}
	}

	public ServerStatus requestDatabaseSync(String tableName, String environment, String[] parameters, StringHolder reply, ArrayList<String> errors) {
		synchronized (lock) {
			return client.requestDatabaseSync(tableName, environment, parameters, reply, errors);
		}
	}

	public ServerStatus requestTableUpdate(String scriptPath, String actionPath, String view, String filter, boolean sort, String[] records,
										 StringHolder callback, ArrayList<String> errors) {
		synchronized (lock) {
			return client.requestTableUpdate(scriptPath, actionPath, view, filter, sort, records, callback, errors);
		}
	}

	/**
	 * Sends a notification to recipientId.
	 */
	public ServerStatus sendNotification(String recipientId, String subject, String message, boolean isUrgent, String application, String silent,
			String environment, String recordType, String parameters, ArrayList<String> errors) {
        // Shares the one lock with every other request, so a notification send waits behind any
        // call in progress.
        synchronized (lock) {
            return client.sendNotification(recipientId, subject, message, isUrgent, application, silent, environment, recordType, parameters, errors);
        }
    }

	public ServerStatus markNotification(String request, String payload, String manifest, ArrayList<String> errors) {
		synchronized (lock) {
			return client.markNotification(request, payload, manifest, errors);
		}
	}

	public ServerStatus getNotificationList(ArrayList<NotificationMessage> messages, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getNotificationList(messages, errors);
		}
	}

	/**
	 * Takes no error list; the outcome is only in the returned status.
	 */
	public ServerStatus getNotification(NotificationMessage message) {
		synchronized (lock) {
			return client.getNotification(message);
		}
	}

	/**
	 * Registers for notifications with registrationId.
	 */
	public ServerStatus registerNotification(String registrationId) {
		synchronized (lock) {
			return client.registerNotification(registrationId);
		}
	}

	/**
	 * AnalyticsViewHelper passes 1 as count and reads the reply from serverResponse.
	 */
	public ServerStatus getDomoToken(int count, String deviceId, StringBuilder serverResponse, ArrayList<String> errors) {
		// AnalyticsViewHelper passes the current user id as deviceId.
		synchronized (lock) {
			return client.getDomoToken(count, deviceId, serverResponse, errors);
		}
	}

	/**
	 * The key/value entries are forwarded as the list given.
	 */
	public ServerStatus updateServerTable(String prefix, String environment, String promoLevel, String version, String build,
									   ArrayList<AbstractMap.SimpleEntry<String, String>> entries, StringBuilder response, ArrayList<String> errors) {
		synchronized (lock) {
			return client.updateServerTable(prefix, environment, promoLevel, version, build, entries, response, errors);
		}
	}

}
