package app.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import app.cache.list.ConfigStore;
import app.cache.list.StorageLocation;
import app.device.RememberMeStore;
import app.engine.AppIdentifier;
import app.engine.AppInfo;
import app.engine.ResponseCache;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.WildcardFilenameFilter;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FileStorage {
	
	public static String rootFolder = "DSIMobileClientFiles";
	
	/**
	 * Static fields initialize in textual order, so rootFolder must stay declared above the paths
	 * built from it.
	 */
	public static String localFilesPath = StringUtils.joinPath(FileStorage.rootFolder,"LocalFiles/");
	public static String repositoryFilesPath = StringUtils.joinPath(FileStorage.rootFolder,"RepositoryFiles/");
	public static String databasePath = StringUtils.joinPath(FileStorage.rootFolder,"DataBase");
	


	/**
	 * join the paths
	 * @param path1
	 * @param path2
	 * @return
	 */
	public static String joinPath( String path1, String path2) {
		// A separator is added only when path1 lacks a trailing slash: ("a","b") and ("a/","b")
		// both give "a/b", while ("a","/b") gives "a//b".
		StringBuilder result = new StringBuilder();
		result.append(path1);
		if ( !path1.endsWith("/") ) {
			result.append("/");
		}
		result.append(path2);
		return result.toString();
	}
	
	/**
	 * checks if the external storage is mounted for reading and writing
	 * 
	 * @return boolean
	 */
	public static boolean isExternalStorageMounted() {
		// True only for MEDIA_MOUNTED; read-only and every other state give false.
		boolean external_storage_available = false;
		String external_storage_state = null;
		external_storage_state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(external_storage_state)) {

			// We can read and write the media
			external_storage_available = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY
				.equals(external_storage_state)) {

			// We can only read the media
			external_storage_available = false;
		}
		return external_storage_available;
	}
	
	public static String getExternalPath() {
		// getExternalFilesDir returns null when shared storage is unavailable, so call this only
		// while external storage is in use.
		return AppMain.context.getExternalFilesDir(null).getAbsolutePath();
	}
	
	public static File getExternalDir() {
		return AppMain.context.getExternalFilesDir(null);
	}    
		
	
	public static SharedPreferences getPreferences() {
		return AppMain.context.getSharedPreferences( "TCANDROID", Context.MODE_PRIVATE );
	}
 	
	private static void removeConfigurationsDb() {
		try {	
			AppMain.context.deleteDatabase("configuration.db");
		} catch (Exception e) {
			Services.fileOptions.logError(1, "removeConfigurationsDB", e);
		}
	}
	
	/**
	 * delete all Databases in file storage
	 */
	public static void clearDatabases() {
		ClientSession session = AppMain.appRepository;
		String path = getLocationDir(StorageLocation.DATABASE, session);
	
		File directory = new File(path);
		deleteDirectory(directory);
		session.localDbInfo.reset();
	}
	
	/**
	 * clears local files
	 */
	private static void clearLocalFiles() {
		ClientSession session = AppMain.appRepository;
		String path = getLocationDir(StorageLocation.LOCAL, session);
	
		File directory = new File(path);
		deleteDirectory(directory);
		
		RememberMeStore.forgetRememberUser();
		Messages.clearMessages();
		
	}
	
	private static void removeNotificationsDb() {
		try {
			AppMain.context.deleteDatabase("notificationmessages.db");		
		} catch (Exception e) {
			Services.fileOptions.logError(1, "removeNotificationsDB", e);
		}
	}

	 private static void clearRepositoryFiles() {
		 ClientSession session = AppMain.appRepository;
		 String path = getLocationDir(StorageLocation.REPOSITORY, session);
		 File directory = new File(path);
		 deleteDirectory(directory);
	 }
	 

	/**
	 * gets the length of a file with given StorageLocation
	 * @param fileName
	 * @param location
	 * @return
	 */
	 public static long getFileLength(String fileName, StorageLocation location) {
		// Returns 0 for a missing file, the same as for an empty one.
		long retVal = 0;
		String path = FileStorage.getFullPath(AppMain.appRepository
				, fileName, location);
		File f = new File(path);
		
		if (f.exists()) {
			retVal = f.length();
		}
		return retVal;
	}

	/**
	 * Check if a file other than LocalFiles, RepositoryFiles or Database exists.
	 *
	 * @param applicationName The Application Name
	 *
	 * @return True file exists, else false
	 */
	public static boolean hasOtherFile(String applicationName) {
		return fileExists(applicationName, StorageLocation.OTHER);
	}

	/**
	 * checks if a file with given StorageLocation exists
	 * @param fileName
	 * @param location
	 * @return
	 */
	public static boolean fileExists(String fileName, StorageLocation location) {
		boolean retVal = false;
		String fullpath = FileStorage.getFullPath(AppMain.appRepository
				, fileName, location);
		File f = new File(fullpath);
		if (f.exists()) {
			retVal = true;
		}	
		
		return retVal;
	}

	/**
	 * delete the directory including the content of the directory
	 */
	private static void deleteRecursive(File directory) {
		try {
		if( !directory.isDirectory() )
		    return;
		
		File[] files = directory.listFiles(); 
		for (int i = 0; i < files.length; i++) {
		    if (files[i].isDirectory()) {
		    	deleteDirectory (files[i]);
		    } else {
		    	files[i].delete();
		    }
		}
	    directory.delete(); 
		} catch (Exception ex) {}
		
	}
	
	/**
	 * We use Canonical Paths here which means that ../ and similar things in the path have been removed to give the actual canonical path.
	 * @param fileName
	 * @return
	 */
	public static boolean isPathSafe(String fileName) {
		boolean isSafe = false;
		
		try {
			ClientSession session = Services.fileOptions.getAppState();
			session.configStore.getLocalFilePath();
			if (session.configStore.getInMemStorage() == false) {
				//check if isExternalStorageMounted OK
				File f = getExternalDir();
				// As a side effect, this switches the session to internal storage when the
				// external files directory is missing or not writable, so later path lookups use
				// the root path too.
				if ((f == null) || (f.canWrite() == false)) {
					//use Local Storage
					session.configStore.setInMemStorage(true);
				}
			}
			String filePath; 
			String compareToPath;

			if (session.configStore.getInMemStorage() == true) {
				filePath = joinPath(Services.handler.getRootPath(), fileName);
				compareToPath = joinPath (Services.handler.getRootPath(), session.configStore.getLocalFilePath());
			} else {
				File f = getExternalDir();
				filePath = joinPath(f.getAbsolutePath(), fileName);	
				compareToPath = joinPath(f.getAbsolutePath(), session.configStore.getLocalFilePath());
			}
		
			File newFile = new File(filePath);
			String canonicalPath;
			try {
				canonicalPath = newFile.getCanonicalPath();
			} catch (IOException e) {
				return false;
			}
			
			// Only the candidate is canonicalized, not the prefix. With root "/r" and local path
			// "LocalFiles/", the name "LocalFiles/../x" resolves to "/r/x", which lacks the prefix
			// "/r/LocalFiles/", so the result is false. "LocalFiles/" itself canonicalizes to
			// "/r/LocalFiles" and also fails, so only paths strictly inside the folder pass.
			if (canonicalPath.startsWith(compareToPath)) {
				isSafe = true;
			} else {
				isSafe = false;
			}
		} catch (Exception e) {
			// Any exception, for example a missing session, counts as not safe.
			isSafe = false;
		}
		return isSafe;
	}

	/**
	 * returns the path for a given client session depending on the storage location
	 * @param clientSession
	 * @param location
	 * @return
	 */
	public static String getLocationPath(ClientSession clientSession, StorageLocation location) {
		return getLocationDir(location, clientSession);
	}
	
	/**
	 * returns the Root Package Path i.e. files folder
	 * @return (String)
	 */
	public static String getBaseDir(ClientSession appRepository){
		String dir = "";
		// A null config falls back to the internal root path.
		if (appRepository.configStore != null && !appRepository.configStore.getInMemStorage()){
			dir = FileStorage.getExternalPath();
		}else{
			dir = Services.handler.getRootPath();
		}
		return dir;
	}
	
	public static String getLocationDir(StorageLocation location, ClientSession appRepository) {
		String result = "";
		String basePath = "";
		ConfigStore config = appRepository.configStore;
		if (config != null && !config.getInMemStorage()) {
			basePath = FileStorage.getExternalPath();
		} else {
			basePath = Services.handler.getRootPath();
		}
		// getFullPath appends file names directly, so each case ends its path with a slash.
		// DATABASE, LOCAL and REPOSITORY read the config and need it non-null, even though the
		// base choice above tolerates null.
		switch (location) {
		case DATABASE:
			result = StringUtils.joinPath(basePath, appRepository.configStore.getLocalDbPath() + "/");
			break;
		case LOCAL:
			result = StringUtils.joinPath(basePath, appRepository.configStore.getLocalFilePath() + "/");
			break;
		case REPOSITORY:
			result = StringUtils.joinPath(basePath, appRepository.configStore.getRepositoryPath() + "/");
			break;
		// OTHER always uses the internal root path, even when external storage is active.
		case OTHER:
			result = Services.handler.getRootPath() + "/";
			break;
		}
		
		return result;
	}
	
	/**
	 * lists the decision files of the directory and sets the pending flag
	 * of the application from its identifiers
	 */
	private static void scanDecisionFiles(File directory, AppInfo appInfo) {
		final String EXTENSION = "decisions";
		final String DOT = ".";
		
		directory.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase(Locale.US).endsWith(DOT + EXTENSION)) {
					// pattern found
					return true;
				} else {
					return false;
				}
			}
		});
		
		// Each pass overwrites the flag, so the last identifier decides: the app is pending unless
		// that identifier isOther. Invisible apps and empty identifier lists leave the flag
		// unchanged; only null identifiers clear it.
		if (appInfo.getIdentifiers() != null){
			if (appInfo.isVisible()){
				for (AppIdentifier identifer : appInfo.getIdentifiers()){
					if (identifer.isOther()){
						appInfo.setPending(false);
					}else{
						appInfo.setPending(true);
					}
				}
			}
		}else{
			appInfo.setPending(false);
		}
	}
	
	public static String getFullPath(ClientSession clientSession, 
			String fileName, StorageLocation location) {
		String path = getLocationPath(clientSession, location);
		// No separator is inserted, because the location path already ends with a slash.
		path = path.concat(fileName);
		return path;
	}
	
	public static void deleteFile(String fileName, StorageLocation location) {

		String path = FileStorage.getFullPath(AppMain.appRepository,
				fileName, location);
		File f = new File(path);
		// When no file has the exact name, the name is used as a wildcard pattern and every match
		// in the parent directory is deleted.
		if (f.exists()) {
			f.delete();
		}else {
			//Delete like files
			File parent = f.getParentFile();
			final File[] listFiles = parent.listFiles(new WildcardFilenameFilter(f.getName()));
			if (listFiles != null) {
				for	(File file : listFiles) {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	public static String readFileText(String fileName) throws IOException{
		File f = new File(fileName);
		FileInputStream in = new FileInputStream(f);
		
		try {
			return readStream(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * 
	 * @param originalName
	 * @param newName
	 * @return
	 */
	public static boolean renameFile(String originalName, String newName){
		// Never overwrites. The result is false when either name is empty, the source is missing
		// or the destination exists; exceptions also give false.
		boolean retVal = false;
		try{
			if (!StringUtils.isEmpty(originalName) && 
					!StringUtils.isEmpty(newName)){
				
					File src = new File(originalName);
					File dest = new File(newName);
					if (src.exists() && !dest.exists()){
						retVal = src.renameTo(dest);
					}
			}
		}catch (Exception e){
			//squash
		}
		return retVal;
	}
	
	/**
	 * copies a file to the target file; failures are passed on to the caller
	 * @param src
	 * @param dst
	 */
	public static void copyFile(File src, File dst){
	    // Copies in 1024-byte chunks until read returns -1, truncating and overwriting an existing
	    // destination. Any failure, checked or not, propagates even though no throws clause is
	    // declared.
	    InputStream in = null;
	    OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Throwable e) {
			if (in != null) {
				try { in.close(); } catch (IOException ignored) { }
			}
			if (out != null) {
				try { out.close(); } catch (IOException ignored) { }
			}
			// pass the original failure on without declaring it
			throw FileStorage.<RuntimeException>sneakyThrow(e);
		}
	    
	}

	/**
	 * The type parameter is inferred as RuntimeException at the call site, so the compiler demands
	 * no throws clause. The cast is erased, so the original checked exception, such as an
	 * IOException, reaches the caller unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * moves a file from "path" to "newpath"
	 * @param path
	 * @param newpath
	 * @param storageLocation
	 * @return
	 */
	public static boolean moveUserFile(String path, String newpath, StorageLocation storageLocation){
		boolean retVal = false;
		
		//The incoming path can be relative to the local file path or to the base directory
		if (StringUtils.isEmpty(path)) {
			retVal = true;
			return retVal;
		}
		String fullpath = "";
		String newfullpath = "";
		try {
			// Paths naming one of the three storage folders are taken relative to the base
			// directory; all others are relative to the local files folder.
			if (path.contains("LocalFiles") || path.contains("RepositoryFiles")
					|| path.contains("DataBase")) {
				fullpath = getBaseDir(AppMain.appRepository) + "/" + path;
				newfullpath = getBaseDir(AppMain.appRepository) + "/" + newpath;
			}else {
				fullpath = FileStorage.getLocationDir(StorageLocation.LOCAL, AppMain.appRepository) + path;
				newfullpath = FileStorage.getLocationDir(StorageLocation.LOCAL, AppMain.appRepository) + newpath;
			}
		} catch (Exception e) {
			return retVal;
		}

		if (StringUtils.isEmpty(fullpath) || StringUtils.isEmpty(newfullpath)) {
			return retVal;
		}
		File file = new File(fullpath);
		try {
			if (file.exists()) {
				// With the same parent, newpath is the full new name and the file is renamed. With
				// a different parent, newpath is treated as the target directory and the file
				// keeps its name: "a/x.txt" moved to "b" is copied to "b/x.txt" under the local
				// folder.
				if (fullpath.substring(0, fullpath.lastIndexOf("/")).trim()
						.equals(newfullpath.substring(0, newfullpath.lastIndexOf("/")).trim())) {
					// file move to same directory just file rename
					renameFile(fullpath, newfullpath);
				} else {
					// file move to separate directory, first copy file and
					// delete original file
					String fileName = file.getName();
					FileStorage.copyFile(file, new File(newfullpath + "/"
							+ fileName));
					file.delete();
				}
			}
			// This is true also when the source is missing or the rename fails. Only a failure
			// while building the paths or copying gives false.
			retVal = true;
		} catch (Exception e) {
			// squash
		}
		
		return retVal;
	}
	
	
	/**
	 * Internal storage is chosen when external storage is not mounted read-write or its files
	 * directory is not writable. The flag is settled before the base path is picked, and mkdirs
	 * leaves existing folders alone.
	 */
	public static void ensureDirectories() {
		//if there is no mounted external storage, use in memory 
		if (isExternalStorageMounted() == false) {
			AppMain.appRepository.configStore.setInMemStorage(true);
		} else {
			File f = getExternalDir();
			//check if writable
			if (f.canWrite() == false) {
				//use Local Storage
				AppMain.appRepository.configStore.setInMemStorage(true);
			}
		}
		//internal files directory unless external storage is used
		String path = AppMain.context.getFilesDir().getAbsolutePath();
		if (AppMain.appRepository.configStore.getInMemStorage() == false) {
			path = getExternalPath();
		} 
		File localFilesDir = new File(path + "/" + localFilesPath);
		localFilesDir.mkdirs();
		
		File repositoryPathDir = new File(path + "/" + repositoryFilesPath);
		repositoryPathDir.mkdirs();
		
		File databaseDir = new File(path + "/" + databasePath);
		databaseDir.mkdirs();
		

	}
	
	/**
	 * Writes the lines to a file in the external files directory if it is available for read and write
	 * @param filename
	 * @param fileContents
	 * @return
	 */
	public static boolean writeLinesToFile(ArrayList<String> fileContents, String filename) {
		boolean retVal = false;

		String state = Environment.getExternalStorageState();
		File extFileDir = getExternalDir();
		
		// Writes only when media is mounted and the directory is writable. An existing file is
		// overwritten, and each line ends with the platform line separator.
		if (Environment.MEDIA_MOUNTED.equals(state) && extFileDir.canWrite()) {
		    // We can read and write the media
			BufferedWriter out = null;
		    try {
		        File dataFile = new File(extFileDir, filename);
		        FileWriter fw = new FileWriter(dataFile);
		        out = new BufferedWriter(fw);
		        for (int i = 0; i < fileContents.size(); i++) {
		        	out.write(fileContents.get(i)); 
		        	out.newLine();
		        }
		        retVal = true;
		    } catch (Exception e) {
		    	//consume - failure retVal will be false
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		    
		}
		return retVal;
	}

	/**
	 * Get Canonical Path.
	 *
	 * @param fileName file name
	 */
	public static String toCanonicalPath(String fileName) {
		try {
			// One leading slash is stripped, so "/data/x/../y" becomes "data/y". Any failure
			// returns null.
			String canonicalPath = new File(fileName).getCanonicalPath();
			if (canonicalPath.startsWith("/")) {
				canonicalPath = canonicalPath.substring(1);
			}
			return canonicalPath;
		} catch (Exception e) {
			return null;
		}
	}

	public static String readStream(InputStream is) throws IOException {
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb  = new StringBuilder();
	    String line;
	    // Every line, including the last, is followed by "\r\n", so "a\nb" becomes "a\r\nb\r\n".
	    // Bytes are decoded with the platform default charset, and closing the reader closes the
	    // stream.
	    while ((line = br.readLine()) != null) {
	        sb.append(line);
	        sb.append("\r\n");
	    }
	    br.close();
	    return sb.toString();
	}
	
	private static void deleteDirectory(File directory){
		try {
			if( !directory.isDirectory() )
			    return;
			deleteRecursive(directory);
			directory.delete();  
		} catch (Exception ex) {}
		
	}

	/**
	 * clears all databases, local and repository files, deletes the notification and configuration
	 * databases and the remaining files, keeping the connection settings
	 * @param clearLocalFiles whether a new client session is created
	 */
	public static void resetState(boolean clearLocalFiles) {
		//Clear all DataBases
		clearDatabases();
		
		//Clear Local Files
		clearLocalFiles();
		
		clearRepositoryFiles();
		removeNotificationsDb();
		removeConfigurationsDb();
		
		//Delete Remaining files
		String path = Services.handler.getRootPath();
		File file = new File(path);
		
		ClientSession appRepository = AppMain.appRepository;
		// Connection settings are read from the in-memory config before the root folder is wiped.
		// They are written back below so they survive the reset.
		String deviceName = appRepository.configStore.getDeviceName();
		String hostIP = appRepository.configStore.getHostIp();
		int hostPort = appRepository.configStore.getHostPort();
		int httpPort = appRepository.configStore.getHostHttpPort();
		boolean commType = appRepository.configStore.usesTcpIp();
		boolean httpCommType = appRepository.configStore.usesHttps();
		int communicationTimeout = appRepository.configStore.getCommTimeOut();
		
		// Removes everything under the internal root path, including whatever the earlier steps
		// left.
		deleteRecursive(file);
		
		// Clear cache
		ResponseCache.getInstance().clear();

		// With true, a fresh ClientSession replaces the global one and the kept settings go to it.
		// With false, they go back into the old instance.
		if (clearLocalFiles) {
			AppMain.appRepository = new ClientSession();
			final ClientSession newClientSession = AppMain.appRepository;
			final String platformId = newClientSession.configStore.getPlatformId();
			if (!StringUtils.isEmpty(platformId)) {
				Services.client.setPlatformId(platformId);
			}
			
			newClientSession.ready = true;
			newClientSession.screenManager.pushScreen(newClientSession.configStore.getScreenRows(),
					newClientSession.configStore.getScreenCols());
			newClientSession.clearScreen();
			IntHolder intHolder = new IntHolder();
			// rowLimit keeps the value the constructor set when readRowLimit returns false.
			if (newClientSession.countTransRecords(0,'0',intHolder)) {
				newClientSession.pendingCount = intHolder.value;
			}		
			appRepository = newClientSession;
		}

		appRepository.configStore.setDeviceName(deviceName);
		appRepository.configStore.setHostIp(hostIP);
		appRepository.configStore.setHostPort(hostPort);
		appRepository.configStore.setHostHttpPort(httpPort);
		appRepository.configStore.setCommType(commType);
		appRepository.configStore.setHttpCommType(httpCommType);
		appRepository.configStore.setCommTimeOut(communicationTimeout);
		appRepository.configStore.setLastInstance("");
		// Storage is reset to external with the default folder names. ensureDirectories switches
		// back to internal storage if external storage is unusable.
		appRepository.configStore.setInMemStorage(false);
		appRepository.configStore.setLocalFilePath(FileStorage.localFilesPath);
		appRepository.configStore.setRepositoryPath(FileStorage.repositoryFilesPath);
		appRepository.configStore.setLocalDbPath(FileStorage.databasePath);
		appRepository.configStore.save();
		
	}
	
	/**
	 * loads the stale, config stale and pending properties of every application
	 * from the files found in the storage
	 * @param clientSession
	 */
	public static void loadStaleState(ClientSession clientSession, List<AppInfo> appInfos) {

		Services.fileOptions.logError(3,
				"loading StaleState for applications ", null);
		try {
			if (appInfos != null && appInfos.size() > 0) {

				String scanPath = getLocationPath(clientSession, StorageLocation.OTHER);
				String[] fileNames;
				final String EXTENSION = "device";
				final String DOT = ".";
				
				File pathDir = new File(scanPath);

				fileNames = pathDir.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						if (filename.toLowerCase(Locale.US).endsWith(DOT + EXTENSION)) {
							// pattern found
							return true;
						} else {
							return false;
						}
					}
				});

				// Nothing is updated when no .device file exists, so the stale, config stale and
				// pending flags keep their values. A missing folder makes list() return null, and
				// the resulting exception is logged below.
				if (fileNames.length > 0) {

					new AppConfigDataSource();
					
					Iterator<AppInfo> iter = appInfos.iterator();
					HashMap<String, AppInfo> appHash = new HashMap<String, AppInfo>();
					while (iter.hasNext()) {
						AppInfo appInfo = iter.next();
						
						markConfigValuesStale(pathDir, appInfo);
						scanDecisionFiles(pathDir, appInfo);
						// If two apps share a package name, the later one replaces the earlier in
						// the map, so only the last can be marked not stale.
						appHash.put(appInfo.getPackage(), appInfo);
					}
					
					for (int i = 0; i < fileNames.length; i++) {
						//Mark the app as not stale if the device file is found
						if (appHash.containsKey(fileNames[i])) {
							appHash.get(fileNames[i]).setStale(false);
							
						}
					}
				}
			}
		} catch (Exception e) {
			Services.fileOptions.logError(1,
					"Error loading StaleState", e);

		}
	}
	
	/**
	 * If a values file is found, the configuration of the app is not stale
	 * @param pathDir
	 * @param information
	 */
	private static void markConfigValuesStale(File pathDir, AppInfo information) {
		final String EXTENSION = "configvalues";
		final String DOT = ".";

		String[] fileNames;
		fileNames = pathDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase(Locale.US).endsWith(DOT + EXTENSION)) {
					// pattern found
					return true;
				} else {
					return false;
				}
			}
		});

		// Compare with the config file name of the app
		if (information.isReady()) {
			// This only ever clears configStale; apps that are not ready or have no match keep
			// their flag. The extension filter ignores case, but this name comparison is exact and
			// case-sensitive.
			for (String fileName : fileNames) {
				if (fileName.equals(information.getConfigValuesFile())) {
					information.setConfigStale(false);
					return;
				}
			}
		}
	}

}
