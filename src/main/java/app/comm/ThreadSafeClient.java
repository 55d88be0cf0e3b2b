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

/**
 * Wraps one CommClient. Every server exchange holds lock, so only one runs at a time across
 * threads. Setters, getters, isReady and reset do not take the lock and can run while an exchange
 * is in progress.
 */
public class ThreadSafeClient {
	private CommClient client;

	// Serializes calls to the server made from different threads.
	private final Object lock;

	public ThreadSafeClient(){
		client = new CommClient();
		lock = new Object();
	}

	/**
	 * The value goes to setTimeoutSeconds, so it is in seconds.
	 */
	public void setTimeoutSeconds(int timeout){
		client.setTimeoutSeconds(timeout);
	}
	public int getTimeout(){
		return client.getTimeout();
	}
	/**
	 * Sets the client's user id.
	 */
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
	 * Reports only whether the socket is connected. It sends nothing to the server.
	 */
	public boolean isSocketConnected(){
		return client.isSocketConnected();
	}

	/**
	 * Logs the user off while holding the lock.
	 */
	public ServerStatus logOffUser(){
		synchronized (lock) {
			return client.logOffUser();
		}
	}

	/**
	 * Not synchronized, so disconnect can run while another thread is inside a locked call.
	 */
	public void disconnect() {
		client.disconnect();
	}

	/**
	 * Terminates the user while holding the lock.
	 */
	public ServerStatus terminateUser(ArrayList<String> errors){
		synchronized (lock) {
			return client.terminateUser(errors);
		}
	}

	public ServerStatus logLocationData(String path, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.logLocationData(path, serverResponse, errors);
		}
	}

	/**
	 * sendData is passed through unchanged to sendCommand.
	 */
	public ServerStatus sendCommand(MessageType2 message, boolean sendData, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendCommand(message, sendData, serverResponse, errors);
		}
	}

	public ServerStatus getSpecifiedFile(String path, String payload, ArrayList<String> errors){
		synchronized (lock) {
			return client.getSpecifiedFile(path, payload, errors);
		}
	}

	/**
	 * Logs the user on with path, payload and token.
	 */
	public ServerStatus runTriple(String path, String payload, String token, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendRequest(path, payload, token, serverResponse, errors);
		}
	}

	/**
	 * Requests the help URL into serverResponse.
	 */
	public ServerStatus getHelpUrl(String path, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getHelpUrl(path, serverResponse, errors);
		}
	}

	/**
	 * Requests the server version.
	 */
	public ServerStatus getServerVersion(ArrayList<String> errors) {
		synchronized (lock) {
			return client.getServerVersion(errors);
		}
	}

	/**
	 * Changes the password for userName.
	 */
	public ServerStatus changePassword(String userName, String password, StringBuilder content, ArrayList<String> errors) {
		synchronized (lock) {
			return client.changePassword(userName, password, content, errors);
		}
	}

	/**
	 * Requests the app list into content.
	 */
	public ServerStatus getAppList(StringBuilder content, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAppList(content, errors);
		}
	}

	public ServerStatus getAppFile(String path, StringBuilder contents, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAppFile(path, contents, errors);
		}
	}

	public ServerStatus getConfigValues(StringBuilder configKey, String appPath, ArrayList<String> errors, String configFile) {
		synchronized (lock) {
			return client.getConfigValues(configKey, appPath, errors, configFile);
		}
	}

	public ServerStatus getDecisionTable(StringBuilder content, ArrayList<String> errors, AppIdentifier defaultApp) {
		synchronized (lock) {
			return client.getDecisionTable(content, errors, defaultApp);
		}
	}

	public ServerStatus getAssetListForApp(String taskName, ArrayList<String[]> assets, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAssetListForApp(taskName, assets, errors);
		}
	}

	public ServerStatus getAppAsset(String appPath, String assetName, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getAppAsset(appPath, assetName, errors);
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

	public ServerStatus sendEmail(String userToken, String alias, String subAlias, String startDate, String listId, boolean useStamp,
								   boolean numericIds, ArrayList<String> deletions, StringBuilder content, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendEmail(userToken, alias, subAlias, startDate, listId, useStamp, numericIds, deletions, content, errors);
		}
	}

	public ServerStatus checkElectronicSignature(String fileName, String errorCallback, FlagBox exit, ArrayList<String> errors) {
		synchronized (lock) {
			return client.checkElectronicSignature(fileName, errorCallback, exit, errors);
		}
	}

	public ServerStatus sendFile(String request, String filePath, boolean outbound, ArrayList<String> errors, StorageLocation location) {
		synchronized (lock) {
			return client.sendFile(request, filePath, outbound, errors, location);
		}
	}

	public ServerStatus getTableColumns(String phoneNumber, String caller, String filePath, StringHolder appName) {
		synchronized (lock) {
			return client.getTableColumns(phoneNumber, caller, filePath, appName);
		}
	}

	public ServerStatus getPlatforms(String phoneNumber, StringHolder callbackList, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getPlatforms(phoneNumber, callbackList, errors);
		}
	}

	public ServerStatus logPayment(LogPaymentRequest.PaymentData payment, StringBuilder result, ArrayList<String> errors) {
		synchronized (lock) {
			return client.logPayment(payment, result, errors);
		}
	}

	public ServerStatus download(String request, String callTime, String registry, String filter, String scope, String profile,
									   String[] records, StringHolder dateModified, ArrayList<String> errors) {
		synchronized (lock) {
			return client.download(request, callTime, registry, filter, scope, profile, records, dateModified, errors);
		}
	}

	public ServerStatus download(String startTime, String sender, String port, String path, String scope, String profile,
			String[] preferences, StringHolder responseData, ArrayList<String> errors, String method) {

		synchronized (lock) {
            return client.download(startTime, sender, port, path, scope, profile, preferences, responseData, errors, method);
		}
	}

	public ServerStatus callFunction(String serialNumber, String mobilePhoneNumber, String imei, String osVersion, String langId,
											 String userName, String udid, String wls, String wifi, StringBuilder response, ArrayList<String> errors, String command) {
		synchronized (lock) {
			return client.callFunction(serialNumber, mobilePhoneNumber, imei, osVersion, langId, userName, udid, wls, wifi, response, errors, command);
		}
	}

	/**
	 * Sends the device signature along with sharedSecret.
	 */
	public ServerStatus sendSignature(String deviceName, String deviceId, String localeName, String sharedSecret, ArrayList<String> errors) {
		synchronized (lock) {
			return client.sendSignature(deviceName, deviceId, localeName, sharedSecret, errors);
		}
	}

	public ServerStatus getEnvironmentList(StringHolder callback, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getEnvironmentList(callback, errors);
		}
	}

	public ServerStatus requestDbUpdate(String savePath, String stamp, String password, String[] records, StringHolder callback, ArrayList<String> errors) {
		synchronized (lock) {
			return client.requestDbUpdate(savePath, stamp, password, records, callback, errors);
		}
	}

	public ServerStatus requestDatabaseSync(String password, String stamp, String[] records, StringHolder callback, ArrayList<String> errors) {
		synchronized (lock) {
			return client.requestDatabaseSync(password, stamp, records, callback, errors);
		}
	}

	public ServerStatus requestTableUpdate(String scriptPath, String actionPath, String view, String filter, boolean sort, String[] records,
										 StringHolder callback, ArrayList<String> errors) {
		synchronized (lock) {
			return client.requestTableUpdate(scriptPath, actionPath, view, filter, sort, records, callback, errors);
		}
	}

	/**
	 * Here path is a boolean, passed through unchanged.
	 */
	public ServerStatus sendNotification(String startTime, String sender, String port, boolean path, String scope, String profile,
			String modifiedAfter, String remote, String password, ArrayList<String> errors) {
        synchronized (lock) {
            return client.sendNotification(startTime, sender, port, path, scope, profile, modifiedAfter, remote, password, errors);
        }
    }

	public ServerStatus markNotification(String request, String payload, String manifest, ArrayList<String> errors) {
		synchronized (lock) {
			return client.markNotification(request, payload, manifest, errors);
		}
	}

	/**
	 * Requests the notification list into messages.
	 */
	public ServerStatus getNotificationList(ArrayList<NotificationMessage> messages, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getNotificationList(messages, errors);
		}
	}

	public ServerStatus getNotification(NotificationMessage message) {
		synchronized (lock) {
			return client.getNotification(message);
		}
	}

	/**
	 * Registers for notifications with request.
	 */
	public ServerStatus registerNotification(String request) {
		synchronized (lock) {
			return client.registerNotification(request);
		}
	}

	/**
	 * AnalyticsViewHelper passes 1 as timeout and reads the reply from serverResponse.
	 */
	public ServerStatus getDomoToken(int timeout, String deviceId, StringBuilder serverResponse, ArrayList<String> errors) {
		synchronized (lock) {
			return client.getDomoToken(timeout, deviceId, serverResponse, errors);
		}
	}

	/**
	 * Updates a server table with the given entries.
	 */
	public ServerStatus updateServerTable(String phoneNumber, String text, String mobilePhoneNumber, String imei, String countryCode,
									   ArrayList<AbstractMap.SimpleEntry<String, String>> entries, StringBuilder response, ArrayList<String> errors) {
		synchronized (lock) {
			return client.updateServerTable(phoneNumber, text, mobilePhoneNumber, imei, countryCode, entries, response, errors);
		}
	}

}
