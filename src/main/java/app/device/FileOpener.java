/*
 * Launches an external viewer for a file through an ACTION_VIEW intent. For StorageLocation.OTHER
 * the name is used as a URI exactly as given. Otherwise the name is resolved to a full path under
 * the storage location, checked for existence, typed from its extension and exposed through a
 * FileProvider content URI. Any failure sets the client status message and makes openFile return
 * false.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.action.ActionType;
import app.cache.list.StorageLocation;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.util.Locale;

public class FileOpener {
	public static final byte byteOrderMark[] = new byte[] { (byte) 0xFF, (byte) 0xFE };

	public boolean openFile(String filename, StorageLocation sl) {
		boolean ret = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		if (sl == StorageLocation.OTHER)
			intent.setData(Uri.parse(filename));
		else {
			String folder = FileStorage.getFullPath( Services.fileOptions.getAppState(), filename, sl);
			File file = new File(folder);
			Services.fileOptions.logError(3," Opening file -------" + filename, null);
			
			// A missing file stops here with CannotFindFile, and no activity is launched.
			if (file.exists()) {
				MimeTypeMap map = MimeTypeMap.getSingleton();
				String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
				Services.fileOptions.logError(3,"The extension is ------" + ext, null);

			    // When the extension has no known MIME type this is null, and the intent then
			    // carries the URI without a type.
			    String fileType = map.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
			    Services.fileOptions.logError(3,"The type from MimeTypeMap is ------" + fileType, null);
			    
				 // Without this grant the receiving app could not read the content URI.
				 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				Uri contentUri = FileProvider.getUriForFile(AppMain.context, "com.brinetia.mobileclient.fileprovider", file);
			    intent.setDataAndType(contentUri, fileType);

			} else {
				ret = false;
				AppMain.appRepository.clientState.statusMessage = Messages.getString("CannotFindFile");
			}
		}

		if (ret) {
			try{
				// Errors such as no installed app being able to handle the intent are caught
				// below, reported as FileOpenError, and turn the result to false.
				AppMain.currentActivity.startActivityForResult(intent, ActionType.OpenFileLaunch.getCode());

			}catch ( Exception activityExc ) {
				AppMain.appRepository.clientState.statusMessage = Messages.getString("FileOpenError");
				ret = false;
				activityExc.printStackTrace();
                
			}
             
		}

		return ret;
	}
}
