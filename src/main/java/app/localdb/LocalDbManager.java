package app.localdb;

import app.cache.list.DbSchemaCache;
import app.cache.list.LocalDbInfo;
import app.cache.list.StorageLocation;
import app.cache.list.TableDef;
import app.comm.status.ServerStatus;
import app.device.CryptoHelper;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.session.ColumnReader;
import app.util.LongHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * LocalDbManager is the manager of the local database
 */
public abstract class LocalDbManager {

	public static String dbPrefix = "";
	public static String dbSuffix = "";
   
    /**
     * buildDbName builds the sqlite name for a database
     * @param remoteDbName name of the app/database on the server
     * @return that name with the prefix and device id prepended
     */
    public String buildDbName (String remoteDbName) {
    	String deviceID = Services.fileOptions.getBuildVersion();
		return StringUtils.format("{0}{1}_{2}{3}", dbPrefix, deviceID, remoteDbName, "");
    }
    /**
     * pullFullDB copies the remote database to the device
     * @param requestKey device user key
     * @param fileTypes list of top level file types to request
     * @param requestDb remote database
     * @param bytesRead receives the size of the downloaded data
     * @return result of request or empty string is OK
     */
    protected String pullFullDB (String requestKey, String[] fileTypes
    		, String requestDb, LongHolder bytesRead) {
 
    	ClientSession session = Services.fileOptions.getAppState();
    	ArrayList<String> errors = new ArrayList<String>();
	    StringHolder replyString = new StringHolder();
    	
    	try {
    		if (Services.localDbManager != null) {
    			Services.localDbManager.isConnected();
    		}

			String deviceDbName = buildDbName (requestDb);

			ServerStatus rc = session.client.requestDbUpdate(requestDb, deviceDbName, requestKey, fileTypes
					, replyString, errors);
			if (rc != ServerStatus.OK) {
				return errors.size() == 0 ? describeStatus(rc.ordinal()) : errors.get(0);
			}
			bytesRead.value = FileStorage.getFileLength(deviceDbName, StorageLocation.DATABASE);
			
			session.localDbInfo.clearRecord(requestDb);
			
			// save the table version information
			String[] fields = StringUtils.splitByChar(replyString.value,'^');
			String password = "";
			if (fields.length == 2 && !StringUtils.isEmpty(fields[1])) {
				password = fields[1];
			}

			session.localDbInfo.setDefaultSync(requestDb, requestKey);
			session.localDbInfo.setTableVersions(requestDb, fields[0]);
			session.localDbInfo.setPassword(requestDb, password);
			session.localDbInfo.save(session);
			
			// now we can download all of the tables
			int downloadStatus = downloadFiles (requestDb, bytesRead);
			if (downloadStatus != ServerStatus.OK.ordinal()) {
				session.logEntry(describeStatus(downloadStatus), Messages.get("ProgramName"));
			}		
			encryptDatabase(requestDb);
    	}
    	catch (Exception ex) {
    		Services.fileOptions.logError(1, "ERROR in LocalDBManager.pullFullDB", ex);
    		return Messages.get("LocalDB_CantRepFullDB");
    	}
    	finally{
    		Services.logger.endProgress();
    	}
    	return "";
    }
    
    
    /**
     * requestFile downloads a list of files from the server
     * @param project name of project
     * @param fileKey name of file type
     * @param filePrefixes prefixes of files
     * @param replyString receives the reply
     * @return status value
     */
    public abstract int requestFile (String project, String fileKey, String[] filePrefixes 
    		, StringHolder replyString);

    /**
     * requestFileList gets a list of file names/properties from the server
     * @param project name of project
     * @param fileKey name of files, the type of list desired
     * @param filePrefixes prefixes of the files
     * @param replyString receives the reply
     * @param homePrefix home prefix for selector
     * @return a list of file entries
     */
    public abstract ColumnReader[] requestFileList (String project, String fileKey, String[] filePrefixes
    	, StringHolder replyString, String homePrefix);
    
    /**
     * prepareDatabase checks the local databases to see if they are current
     * and performs any data loads.
     * @param allApps true to refresh all local databases
     * @param requestDb remote database name
     * @param bytesRead receives the size of the downloaded data
     * @return empty string or error message
     */
    public abstract String prepareDatabase(boolean allApps, String requestDb
    		, LongHolder bytesRead);
    
    
    /**
     * downloadFiles downloads the files that contain data from the server
     * @param requestKey remote database key
     * @param bytesRead accumulates the size of the downloaded data
     * @return status code as integer
     */
    public int downloadFiles(String requestKey, LongHolder bytesRead) {
    	
    	ServerStatus rc;
    	AppFileLoader logger = Services.logger;
		logger.setProgressStep(logger.getProgress(), 98);
		
    	// are there any data files to get?
		ClientSession session = Services.fileOptions.getAppState();
		LocalDbInfo.TableVersion[] files = session.localDbInfo.getTableVersions(requestKey);
		if (files == null || files.length == 0) {
	        return 0;
		}
		
		DbSchemaCache.toggleSchema(requestKey);
		session.dbSchemaCache.flushSchema(requestKey);
				
		// download the data files, loading into the schema cache
		for (int ix=0; ix < files.length; ++ix) {
			
			int pctVal =(int) (100 * (ix / (double) files.length));
			Services.logger.setProgress(pctVal);
			String tblName = files[ix].getTableName();
			int verVal = files[ix].getVersion();
			if (StringUtils.isEmpty(tblName) || verVal < 0) {
				// sanity check
				cleanupDownload(requestKey);
				return -1;
			}
			// strip a leading _
			if (tblName.startsWith("_")) {
				tblName = StringUtils.trimLeading(tblName,'_');
			}

			// fetch the data
			StringHolder replyString = new StringHolder();
			rc = session.client.getTableColumns(requestKey, tblName, Integer.toString(verVal), replyString);
			if (rc != ServerStatus.OK) {
				cleanupDownload(requestKey);
				return rc.ordinal();
			}
			bytesRead.value += replyString.value.length();
			
			// save the results in the schema cache
			session.dbSchemaCache.addEntry(requestKey, new TableDef(tblName, verVal, replyString.value));
			
		}
		Services.logger.setProgressStep(Services.logger.getProgress(), 100);

		session.dbSchemaCache.resetSchema(requestKey);
		
    	// cleanup progress form
    	Services.logger.setProgress(100);
		Services.logger.endProgress();

		return 0;
	}

    public void cleanupDownload(String requestKey) {
    }


    /**
     * Encrypt the database file using sqlcipher
     * @param dbName
     */
    protected void encryptDatabase(String dbName) throws Exception {
    	 Services.fileOptions.logError(2, "Encrypting Database -----------------------------", null);
    	try{
	        String dbPath = Services.localDbManager.buildDbName(dbName);
	
	        String fullDbPath = FileStorage.getFullPath(AppMain.appRepository, dbPath, StorageLocation.DATABASE);
	        File  mDatabaseFile = new File(fullDbPath);
	
	        String databaseTemp = FileStorage.getLocationPath(AppMain.appRepository, StorageLocation.DATABASE);
	        File mDatabaseTemp = File.createTempFile("", dbPath, new File(databaseTemp));
	
	        String password = CryptoHelper.decryptString(AppMain.appRepository.localDbInfo.getPassword(dbName),CryptoHelper.getSecretKey());
	        SQLiteDatabase database = SQLiteDatabase.openDatabase(fullDbPath, "", null, SQLiteDatabase.OPEN_READWRITE);
	        database.rawExecSQL("ATTACH DATABASE '"+quoteSql(mDatabaseTemp)+"' AS encrypted KEY '"+ quoteSql(password)+"';");
	        database.rawExecSQL("SELECT sqlcipher_export('encrypted');");
	        database.rawExecSQL("DETACH DATABASE encrypted;");
	
	        database.close();
	        boolean isRenamed;
	
	        FileStorage.deleteFile(dbPath, StorageLocation.DATABASE);
	        isRenamed = FileStorage.renameFile(mDatabaseTemp.getAbsolutePath(),fullDbPath);
	
	        if (!isRenamed) {
	            throw new Exception("Error in Encrypting Database . Renaming of file failed. ");
	        }
	        Services.fileOptions.logError(2, "Encrypting Database Complete-----------------------------", null);
    	}
    	catch(Exception ex){
    		Services.fileOptions.logError(1, getClass().getName()+":encryptDatabase ",ex);
    		throw ex;
    	}
    }

    /**
     * quoteSql escapes single quotes so a value can sit inside an SQL string literal
     */
    private static String quoteSql(Object value) {
    	return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * describeStatus translates the numeric status into a more meaningful string
     *
     * @param status value returned from a reply
     * @return description of status
     */
    public String describeStatus (int status) {
    	
    	String msgKey = "";
    	
    	if (status == ServerStatus.CommTimeOut.ordinal()) {
        	msgKey = ServerStatus.values()[status].getMessageKey();
        }
        else if (status == ServerStatus.DeviceDisabled.ordinal() ||
                status == ServerStatus.DeviceDbNotLicensed.ordinal() ||
                status == ServerStatus.DuplicateDeviceID.ordinal() ||
                status == ServerStatus.DuplicateLicensedUser.ordinal() ||
                status == ServerStatus.LicensedUserRequiredForMode.ordinal() ||
                status == ServerStatus.ClientServerNotSupportedWithLicenseMode.ordinal() ||
                status == ServerStatus.UnrecognizedMessage.ordinal() ||
                status == ServerStatus.UserDisabled.ordinal() ||
                status == ServerStatus.OutOfMemory.ordinal())
        {
        	msgKey = ServerStatus.values()[status].getMessageKey();
        }
        else if (status == ServerStatus.CannotConnect.ordinal()) {
				msgKey ="";
        }
        else if (status == ServerStatus.ClientProcessError.ordinal()) {
        	msgKey = "";
        }
        else if (status == ServerStatus.ErrorReply.ordinal()) {
        	msgKey = "";
        }
        else if (status == ServerStatus.IncompleteMessageNotSent.ordinal()) {
        	msgKey = "";
        }
        else if (status == ServerStatus.InvalidUserID.ordinal()) {
        	msgKey = "";
        }
       else if(status == ServerStatus.AzureUserPasswordExpired.ordinal()) {
                msgKey = "";
        }



    	if (status == ServerStatus.MessageMismatch.ordinal()) {
    		msgKey = "";
    	}
        else if (status == ServerStatus.ServerError.ordinal()) {
            msgKey = "";
        }
        else if (status == ServerStatus.UnhandledMessage.ordinal()) {
            msgKey = "";
        }
        else if (status == ServerStatus.UnlicensedDeviceAndUnlicensedUser.ordinal()) {
            msgKey = "";
        }
        else if (status == ServerStatus.UserNotAuthorized.ordinal()) {
            msgKey = "";
        }
        else if (status == -1) {
            msgKey = "";
        }
    	
    	if (!StringUtils.isEmpty(msgKey)) {
    		return Messages.get(0, msgKey);
    	}
    	if (status != ServerStatus.OK.ordinal()) {
    		return "MessageStatus: "+status;
    	}
    	return "";
    }

	public abstract boolean isConnected();
	
}
