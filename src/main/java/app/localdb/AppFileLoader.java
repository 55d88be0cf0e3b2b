/*
 * Gets an app's script file, either from local storage or from the server, and refreshes and
 * filters the list of apps a user can see. When no local copy exists and comms are enabled, the
 * file is requested, read and checked for integrity, and the app's repository files are listed and
 * downloaded. Any config items are then parsed from the script content. Progress goes through
 * Services.logger, which is itself an AppFileLoader, and state is shared through the ClientSession
 * (currentApp, refreshing, connectFailed). Subclasses supply the abstract GUI, progress and
 * local-file hooks.
 */
package app.localdb;

import android.util.Log;

import app.cache.list.RepositoryFile;
import app.cache.list.RepositoryList;
import app.cache.list.ScriptFileCache;
import app.cache.list.StorageLocation;
import app.comm.status.ServerStatus;
import app.device.CryptoHelper;
import app.engine.AppIdentifier;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.login.ClientSession;
import app.login.UserRole;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.FlagBox;
import app.util.Services;
import app.util.StringUtils;
import app.util.Stopwatch;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.storage.ConfigItemParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class AppFileLoader {

// LOAD APP FUNCTIONS

    /**
     * obtainApplicationFile loads the application file
     * @param statusMsg a buffer to receive the status message to display to the user
     * @return MessageStatus value
     */
	public ServerStatus obtainApplicationFile(ClientSession session, String scriptFileName, ArrayList<String> fileContent, boolean canTest, StringBuffer statusMsg) {
		
		// rc starts as ClientProcessError, so early exits such as an empty name or disabled comms
		// return that status along with a message.
		ServerStatus rc = ServerStatus.ClientProcessError;
		StringBuilder msgCollection = new StringBuilder();
		ArrayList<String> errors = new ArrayList<String>();
		
		if (StringUtils.isEmpty(scriptFileName)) {
			statusMsg.append(Messages.get(0, "FileMissing"));
			return rc;
    	}

    	// see if we have the app already
		File appFile = new File(FileStorage.getFullPath(session, scriptFileName, StorageLocation.OTHER));
    	// A local copy is read and verified without requesting the script file from the server.
    	if ((scriptFileName.length() > 0) && appFile.exists()) {
    		//
    		// we are good! Load the file and start up
			//
    		Services.logger.setProgressVisible(false);
			Services.logger.setProgressStep(Services.logger.getProgress(), 100);
			ScriptFileCache.readScriptFile (session, scriptFileName, fileContent);
			Services.logger.setProgress(80);
			// On a failed integrity check the content list is emptied, so callers never get
			// unverified lines, and the cached script is deleted.
			if (!CryptoHelper.verifyIntegrity(fileContent)) {
				// app cannot be trusted!
				fileContent.clear();
				ScriptFileCache.deleteScriptFile(scriptFileName);
				statusMsg.append(Messages.get("LoadingApp+Validation"));
				return ServerStatus.ClientProcessError;
			}
			// file as read and verified for integrity. Start the app
			Services.logger.setProgress(100);

			// This assumes session.currentApp is set. For a locked app a config-values request is
			// made, but its result does not change the OK returned.
			if (session.currentApp.getInfo().isLocked()) {
                // need to checkup app
                Services.client.getConfigValues(msgCollection, session.currentApp.getIdentifier(), errors, session.currentApp.getPromoText());
            }
			return ServerStatus.OK;
    	}
		
		if (!session.isCommEnabled()) {
			// The app name is the text before the first '+', so "Sales+x+y" shows "Sales" in the
			// missing-file message.
			String appName = StringUtils.splitByChar(scriptFileName,'+')[0];
			String suggestion = StringUtils.format(Messages.get("FileMissing"), appName);
			statusMsg.append(suggestion);
			Services.logger.endProgress();
			return rc;
		
		}
		
		Services.logger.setProgressStep(0, 10);

		// do the verify and version request
		ServerStatus msgStatus = Services.client.getAppFile(scriptFileName, msgCollection, errors);
		// A DuplicateLicensedUser reply is retried once, only if the current user could be removed
		// from the device cache. A timeout on the retry returns at once; any other retry result
		// goes through the checks below. If removal fails, the status falls through to the generic
		// message at the end.
		if (msgStatus == ServerStatus.DuplicateLicensedUser) {
            if (session.removeCurrentUserFromDeviceCache()) {
				msgStatus = Services.client.getAppFile(scriptFileName, msgCollection, errors);
				if (msgStatus == ServerStatus.CommTimeOut) {
					statusMsg.append(Messages.get(0, "CommTimedOutStatus"));
					return msgStatus;
				}
			}
		}
		
		if (msgStatus == ServerStatus.OK) {
			// validateDeviceFile may rename the file and ask the user to confirm. It fills
			// fileContent, and any non-OK result stops the load.
			if ((rc=validateDeviceFile(scriptFileName, session, fileContent, statusMsg))!=ServerStatus.OK) return rc;
			Services.logger.setProgress(100);
			HashMap<String, RepositoryFile> repoFiles = new HashMap<String, RepositoryFile>();
			// COMMON files are listed first. fetchAppFiles clears statusMsg and writes to it only
			// on a connect failure or timeout, so a non-empty buffer means one of those happened.
			rc = fetchAppFiles("COMMON", session, repoFiles, statusMsg);
			if (statusMsg.length() > 0) {
				return rc;
			}
			boolean repositoryRead = false;
			// If the server reply cannot be parsed as a repository list, the app-specific list is
			// fetched at the check below. The same flag is passed to downloadList.
			repositoryRead = session.getRepositoryList().parseRepositoryList(msgCollection, repoFiles, scriptFileName);
			AppInfoWrapper appInfo = session.currentApp;

			if (appInfo != null && appInfo.getInfo().isLocked()) {
                // need to checkup app
                Services.client.getConfigValues(msgCollection, session.currentApp.getIdentifier(), errors, session.currentApp.getPromoText());
            }
			
			Services.logger.setProgressStep(Services.logger.getProgress(),20);
								
			if (!repositoryRead) {
				rc = fetchAppFiles(scriptFileName, session, repoFiles, statusMsg);
				if (statusMsg.length() > 0) {
					return rc;
				}
			}
			Services.logger.setProgress(100);

			session.getRepositoryList().save();
			int at = Services.logger.getProgress();

			Stopwatch timer = new Stopwatch(true);
			// The callback maps download progress onto 70 points above the saved mark: with at=30
			// and percentage 0.5, progress becomes 65.
			rc = session.getRepositoryList().downloadList(repoFiles, session, true, errors, repositoryRead, new RepositoryList.ProgressCallback() {

				int progress=0;
			@Override
			public void onProgress(double percentage) {
				setProgress(100);
				progress=(int)(at+(percentage*70));
				Services.logger.setProgressStep(Services.logger.getProgress(),progress);
			}
		});

			timer.stop("Finished getting ALL repos files");

			setProgressStep(Services.logger.getProgress(), 100);
			setProgress(100);
			// A parse failure is only logged, and the status from downloadList is still returned.
			try {
				// ".device" is stripped and the name split on '+'. For "A+B+C+D.device",
				// parseConfigItems gets fields 1, 2, 0 and 3, that is B, C, A, D, and fewer than
				// four fields skips parsing.
				String[] nameFields = StringUtils.splitByChar(scriptFileName.replace(".device",""),'+');
				if (nameFields.length >= 4) {
					ConfigItemParser configParser = new ConfigItemParser();

					configParser.parseConfigItems(fileContent,nameFields[1],nameFields[2],nameFields[0],nameFields[3]);
				}

			}catch (Exception ex) {
				Services.fileOptions.logError(1, "Error Parsing and Loading Configuration Items", ex);
			}

			return rc;
		}
			// if some sort of error message was received treat it as such
		if (msgStatus == ServerStatus.ErrorReply) {
			if (errors.size() > 0) {
				for (int ei = 0; ei < errors.size(); ++ei) {
					statusMsg.append(errors.get(ei));
					statusMsg.append("\n");
				}
			}
			else {
				statusMsg.append(Messages.get(msgStatus.getMessageKey()));
			}
			return msgStatus;
		}
		Log.d("MainFormBase","obtainApplicationFile: Status is  "+msgStatus.getMessageKey());
		statusMsg.append(Messages.get(msgStatus.getMessageKey()));
    	return msgStatus;
    }

    /**
     * This follows the same flow, but requests a decision table for the identifier. Nothing is
     * read, verified or downloaded beyond that request.
     */
    public ServerStatus obtainApplicationFromInfo(ClientSession session, AppIdentifier appInfo, StringBuffer statusMsg) {
    	
		ServerStatus rc = ServerStatus.ClientProcessError;
		StringBuilder msgCollection = new StringBuilder();
		ArrayList<String> errors = new ArrayList<String>();
		
		if (appInfo == null) {
			statusMsg.append(Messages.get(0, "FileMissing"));
			return rc;
    	}

		String scriptFileName = appInfo.getFileName();
    	// see if we have the app already
		File appFile = new File(FileStorage.getFullPath(session, scriptFileName, StorageLocation.OTHER));
    	// A local copy returns OK without reading or verifying it.
    	if ((scriptFileName.length() > 0) && appFile.exists()) {
    		Services.logger.setProgressVisible(false);
			Services.logger.setProgressStep(Services.logger.getProgress(), 100);
			return ServerStatus.OK;
    	}
    	
		if (!session.isCommEnabled()) {
			String appName = appInfo.getPrefix();
			String suggestion = StringUtils.format(Messages.get("FileMissing"), appName);
			statusMsg.append(suggestion);
			Services.logger.endProgress();
			return rc;
		}
		
		Services.logger.setProgressStep(0, 10);
	
		//
		// do the verify and version request
		//
		ServerStatus msgStatus = Services.client.getDecisionTable(msgCollection, errors, appInfo);
		if (msgStatus == ServerStatus.DuplicateLicensedUser) {
			if (session.removeCurrentUserFromDeviceCache()) {
				msgStatus = Services.client.getDecisionTable(msgCollection, errors, appInfo);
				if (msgStatus == ServerStatus.CommTimeOut) {
					statusMsg.append(Messages.get(0, "CommTimedOutStatus"));
					return msgStatus;
				}
			}
		}
		
		if (msgStatus == ServerStatus.OK) {
			Services.logger.setProgress(100);
			return msgStatus;
		}
		
		// if some sort of error message was received treat it as such
		if (msgStatus == ServerStatus.ErrorReply) {
			if (errors.size() > 0) {
				for (int ei = 0; ei < errors.size(); ++ei) {
					statusMsg.append(errors.get(ei));
					statusMsg.append("\n");
				}
			}
			else {
				statusMsg.append(Messages.get(msgStatus.getMessageKey()));
			}
			return msgStatus;
		}
		statusMsg.append(Messages.get(msgStatus.getMessageKey()));
    	return msgStatus;
    }
    
    /**
     * validateDeviceFile checks the file name to see if it is the 
     * right file, then reads it and verifies its integrity
     * @param fileName device file name
     * @param session client session
     * @return MessageStatus version or status failure
     */
    private ServerStatus validateDeviceFile (String fileName, ClientSession session, ArrayList<String> fileContent, StringBuffer statusMsg) {
    	
		// The name before ".device" is split on '+'. If the fourth field differs from the current
		// app's brand, the file is moved, the titles are updated and the user must confirm. Names
		// without ".device" at a position above zero skip reading and return OK with fileContent
		// untouched.
		String friendlyName = fileName.toString();
		int deviceIndex = friendlyName.indexOf(".device");
		if (deviceIndex > 0) {
			friendlyName = friendlyName.substring(0, deviceIndex);
			String[] nameFields = StringUtils.splitByChar(friendlyName, '+');
			if (nameFields.length > 3 ) {
				if (!nameFields[3].equals(session.currentApp.getBrand())) {
					session.currentAppFile = friendlyName + ".device";
                    session.currentApp.setTitles(nameFields[3],session.currentAppFile);
					FileStorage.moveUserFile(fileName, session.currentAppFile, StorageLocation.OTHER);
					fileName = session.currentAppFile;
					// The confirmation comes after the move, so declining returns UnhandledMessage
					// with the file already under its new name.
					if (!session.confirm(Messages.get("NewerAppRunning"), true)) {
						return ServerStatus.UnhandledMessage;
					}
				}
			}
			
            Services.logger.setProgress(80);
			ScriptFileCache.readScriptFile (session, fileName, fileContent);
			Services.logger.setProgress(90);
			if (!CryptoHelper.verifyIntegrity(fileContent)) {
				// app cannot be trusted!
				fileContent.clear();
				ScriptFileCache.deleteScriptFile(fileName);
				statusMsg.append(Messages.get("LoadingApp+Validation"));
				return ServerStatus.ClientProcessError;
			}
		}
		return ServerStatus.OK;
	}

    /**
     * refreshAppList refreshes the list of applications and
     * verifies versions and launchable/runnable status
     */
	public List<AppInfo> refreshAppList(ClientSession session, FlagBox verifySuccess, boolean canTest) {
		
		//
		// if connecting is turned off, don't do it
		//
		boolean tryConnect = (!session.connectFailed && session.isCommEnabled());
		// Connecting is skipped when a previous failure is still flagged or comms are off.
		// verifySuccess then reports whether a connection is being attempted.
		if (verifySuccess != null) verifySuccess.enabled = tryConnect;

		// protect against recursive entry
		boolean saveRefreshing = session.refreshing;
        StringBuilder statusMsg = new StringBuilder();
		// The previous flag is restored at the end rather than cleared, so a nested call does not
		// reset an outer refresh.
		session.refreshing = true;
		ServerStatus msgStatus = ServerStatus.CannotConnect;
		if (tryConnect) {
			// Only CannotConnect marks a failure. Other ping statuses still go on to refresh user
			// data.
			msgStatus = session.pingCurrentUser(false, false, statusMsg);
			if (msgStatus == ServerStatus.CannotConnect) {
				session.connectFailed = true;
				if (verifySuccess != null) {
					verifySuccess.enabled = false;
				}
				tryConnect = false;
			}
		}
		if (tryConnect) {
			session.refreshUserData(true, statusMsg);
			if(!AppMain.deviceInfo.isOffline()) {
				flushLog(session);
			}
			// The roles fetch writes into a fresh buffer.
			statusMsg = new StringBuilder();
			if (canTest){
		        session.fetchFromRolesFile(session.getCurrentUser().getUserId(), true ,statusMsg);
			}
		}
		session.refreshing = saveRefreshing;
		// connectFailed is cleared on exit, so the next refresh tries to connect again.
		session.connectFailed = false;

		// The visible list is returned whether or not the connection succeeded.
		return getVisibleApps();
	}
	//Get all Visible Apps
	public List<AppInfo> getVisibleApps(){
		AppInfo[] allApps = AppMain.appRepository.getAppListCache().getApps();
		List<AppInfo> appInfoList;
		// Admins see every app, copied into a modifiable list.
		if (AppMain.appRepository.canUseAdminFeatures()) appInfoList = new ArrayList<AppInfo>(Arrays.asList(allApps));
		else {
			// Users with either license mode see only apps whose package role is allowed. Everyone
			// else gets the fixed-size view from Arrays.asList.
			if (AppMain.appRepository.getCurrentUser().hasLicenseMode(UserRole.MobileClientUser) || AppMain.appRepository.getCurrentUser().hasLicenseMode(UserRole.MCApplicationDeveloper)) {
				appInfoList = new ArrayList<AppInfo>();
				for (int i = 0; i < allApps.length; i++) {
					if (AppMain.appRepository.isRoleAllowed(allApps[i].getPackage()))
						appInfoList.add(allApps[i]);
				}
			} else
				appInfoList = Arrays.asList(allApps);
		}

		return appInfoList;
	}
	//fetchAppFiles lists all of the files that are part of the app
	private ServerStatus fetchAppFiles(String type, ClientSession session, HashMap<String, RepositoryFile> repoFiles, StringBuffer msgCollection) {
		// The buffer is cleared first, so its length reflects only this call. Failures other than
		// CannotConnect or CommTimeOut leave it empty, and the caller carries on.
		msgCollection.setLength(0);
		ArrayList<String> errors = new ArrayList<String>();
		ServerStatus rc =  session.getRepositoryList().getListForApp(type, session, repoFiles, errors);
		if (rc == ServerStatus.CannotConnect) {
			msgCollection.append(Messages.get("CommCannotConnectStatus"));
		}
		else if (rc == ServerStatus.CommTimeOut) {
			msgCollection.append(Messages.get("CommTimedOutStatus"));	    			
		}
		return rc;
    }

     /*
    * loadApplicationMessages reads the contents of an already downloaded application file
    * @return true if the file was found and read
    */
    public boolean loadApplicationMessages(ClientSession session, AppIdentifier appInfo, ArrayList<String> fileContents) {

        ArrayList<String> errors = new ArrayList<String>();
        ArrayList<String> messages = new ArrayList<String>();

        if (appInfo == null) {
            return false;
        }

        String scriptFileName = appInfo.getFileName();

        // see if we have the app already
        File appFile = new File(FileStorage.getFullPath(session, scriptFileName, StorageLocation.OTHER));
        // Lines are read into a separate list and then appended, keeping anything fileContents
        // already held. A missing or empty name returns false.
        if ((scriptFileName.length() > 0) && appFile.exists()) {
            ScriptFileCache.readScriptFile (session, scriptFileName, messages);
            fileContents.addAll(messages);
            return true;
        }
        else {
           return false;
        }
    }

    /* Flush the session's app cache */
    public void flushLog(ClientSession session){
        // refreshAppList calls this only when the device is not offline.
        session.getAppListCache().cleanCachedFiles();
    }



    // GUI FUNCTIONS


    public abstract void openFile(String fileName);

    public abstract void showMessage (String caption, String message);

    public abstract int getProgress();

    public abstract void setProgress(int progress);

    public abstract void resetProgress();

    /**
     * Callers pass the current progress as from, for example (getProgress(), 100), and (0, 10)
     * before a server request.
     */
    public abstract void setProgressStep(int from, int to);

    public abstract void endProgress();

    public abstract void setProgressVisible(boolean val);

    // LOCAL FILE FUNCTIONS

    public abstract boolean isFileCached(String fileName);

    public abstract boolean checkFileState(String fileName, boolean careIfAppused);

    public abstract void removeFile(String fileName);

    public abstract void deleteFile(String fileName);

    public abstract boolean isNetworkAvailable();

    public abstract boolean isLicensed();

	public abstract void logMessage(String msg);

}
