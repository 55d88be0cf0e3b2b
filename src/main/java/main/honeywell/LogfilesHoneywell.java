/*
 * Activity listing two actions: copying error logs or trace logs to external storage. A tap stores
 * the chosen row in position, requests WRITE_EXTERNAL_STORAGE if it is not granted, and otherwise
 * starts the copy on a CommandThread behind a progress dialog. The permission callback resumes the
 * same copy using the stored position, so position must be set before the request is made. Each
 * copy ends by showing how many files were written out of how many were attempted.
 */
package main.honeywell;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.device.InactivityMonitor;
import app.engine.CommandThread;
import app.util.IntHolder;
import app.util.StringUtils;
import app.scanner.FileStorage;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;

public class LogfilesHoneywell extends MCActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 8;
    /**
     * Row index of the last tap, where 0 means error logs and 1 means trace logs. It is kept
     * across the permission request.
     */
    private int position =0;

	private class ShowMessageDetails
	{
    	public String message;
    	public String caption;
    	
    	public ShowMessageDetails(String message, String caption)
    	{
    		this.message = message;
    		this.caption = caption;
    	}
    }

    public void setPosition(int position)
    {
        this.position = position;
    }


    /**
     * Formats the message for argKey with the total count as the first argument and the copied
     * count as the second. When fewer files were copied than attempted, the CannotWriteToSDCard
     * text is prefixed: with 2 of 3 copied, the user sees that text, two spaces, then the status.
     */
    private void displayCopyStatusMessage(int copiedFileCount, int totalFilesCount, String argKey)
	{
		String allFilesCopied = Messages.getMessage(argKey);
		String[] arguments = new String[] { Integer.toString(totalFilesCount), Integer.toString(copiedFileCount) };
		allFilesCopied = StringUtils.format(allFilesCopied, arguments);
		
		if(copiedFileCount < totalFilesCount)
		{
			String noMemoryCard = Messages.getMessage("CannotWriteToSDCard");
			allFilesCopied = noMemoryCard + "  " + allFilesCopied;		
		}
		
		ShowMessageDetails siteErrorDetails = new ShowMessageDetails(allFilesCopied, Messages.getMessage("ProgramName"));
		hostShowMessage(siteErrorDetails.message, siteErrorDetails.caption);
	}
    
	/**
	 * Runs on a background thread and writes each non-empty error log to a file of the same name.
	 * For example, three logs of which one is empty give a total of 2.
	 */
	private void copyErrorFilesToSDCard() 
	{	
		int copiedErrorFileCount = 0 ;
		int errorFileCount = 0;
		
		final String errorLogs[] = AppMain.appRepository.errorLogCache.getLogNames();           	

		for(int i = 0; i < errorLogs.length; i++)
    	{
    		ArrayList<String> errorLines = AppMain.appRepository.errorLogCache.readLog(errorLogs[i]);
    		
    		// Empty logs are skipped and counted neither as copied nor in the total.
    		if(errorLines.size() > 0)
    		{
    			errorFileCount ++;
    			if(FileStorage.writeLinesToFile(errorLines, errorLogs[i]))
    			{
    				copiedErrorFileCount ++;
    			}
    		} 
     	} 
		
		displayCopyStatusMessage(copiedErrorFileCount, errorFileCount, "CopyingErrorLogFilesStatusMess");
			
	}

	/**
	 * The tracer's return value is used as the copied count, and the IntHolder it fills as the
	 * total.
	 */
	private void copyTraceFilesToSDCard() 
	{		
		IntHolder totalTraceFileCount = new IntHolder(0);
		
		int copiedTraceFileCount = AppMain.appRepository.tracer.countTraceFiles(totalTraceFileCount);
		displayCopyStatusMessage(copiedTraceFileCount, totalTraceFileCount.value, "CopyingTraceLogFilesStatusMess");
	}

	/**
	 * Position 0 copies error logs and 1 copies trace logs, each on its own CommandThread so the
	 * UI thread is not blocked while files are written.
	 */
	private void handleCopyFiles()
	{
		showProgressDialog(Messages.getMessage("CopyingToSD"));

		if(position==0)
		{
            CommandThread copyErrorFilesToSDCardThread = new CommandThread(new Runnable() {
                @Override
                public void run() {
                    copyErrorFilesToSDCard();
                }
            });
            copyErrorFilesToSDCardThread.start();
        } else if (position ==1) {

            CommandThread copyTraceFilesToSDCardThread = new CommandThread(new Runnable() {
                @Override
                public void run() {
                    copyTraceFilesToSDCard();
                }
            });
            copyTraceFilesToSDCardThread.start();
        }
	}

    private boolean isPermissionNeeded()
    {
        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        return false;
    }

    private void requestPermission()
    {
        ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.log_files);

        final String items[] = new String [] {Messages.getMessage("CopyErrorFilesToSDCard") , Messages.getMessage("CopyTraceFilesToSDCard")};
        ListView logFilesView = (ListView) findViewById(R.id.logFilesListView);
        ListAdapter adapter = new ArrayAdapter<String>(LogfilesHoneywell.this,
                android.R.layout.simple_list_item_1,
                items);

        logFilesView.setAdapter(adapter);
        logFilesView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        setPosition(i);
                        // Without the permission, the copy waits for onRequestPermissionsResult,
                        // which reads the position stored just above.
                        if (isPermissionNeeded()) {
                            requestPermission();
                        } else {
                            handleCopyFiles();
                        }
                    }

                }
        );
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
    	// Every key press, handled or not, resets the inactivity timer.
    	AppMain.inactivityMonitor.recordActivity();
        
        // Back closes the screen; every other key is reported as unhandled.
        if( keyCode == KeyEvent.KEYCODE_BACK)
        {
        	finish();
        	return true;               	
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // An empty grantResults array counts as a denial and shows the storage error
                // message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    handleCopyFiles();

                } else
                {
                    String NoMemoryCard = Messages.getMessage("CannotWriteToSDCard");
                    ShowMessageDetails siteErrorDetails = new ShowMessageDetails(NoMemoryCard, Messages.getMessage("ProgramName"));
                    hostShowMessage(siteErrorDetails.message, siteErrorDetails.caption);
                    return;
                }
            }
        }
    }


    @Override
    public void onResume() 
	{
        super.onResume();
        
        doThisOnResume();
    }

	@Override
	public void onUserInteraction() 
	{
		// The monitor may be null; in that case neither the timer reset nor the super call
		// happens.
		InactivityMonitor monitor = AppMain.inactivityMonitor;
		
		if (monitor != null) 
		{
			monitor.recordActivity();
			super.onUserInteraction();
		}
		
	}

    
}
