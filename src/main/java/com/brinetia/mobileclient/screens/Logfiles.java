/*
 * Offers two actions, copying the cached error logs or the trace files out to external storage;
 * each tap shows the CopyingToSD progress message and runs the copy on a CommandThread. Both
 * copies end in displayCopyStatusMessage, which reports how many files were written out of how
 * many were checked. The back key closes the screen.
 */
package com.brinetia.mobileclient.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.device.InactivityMonitor;
import app.engine.CommandThread;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.IntHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;

public class Logfiles extends MCActivity
{
	/**
	 * Logs with no lines are skipped but still counted in the total, so with three logs, one of
	 * them empty and two written, the message gets the warning because 2 < 3.
	 */
	private void copyErrorFilesToSDCard()
	{
		String[] arnames = AppMain.appRepository.errorLogCache.getLogNames();
		int successes = 0;
		for (int ix = 0; ix < arnames.length; ++ix)
		{
			ArrayList<String> arlist = AppMain.appRepository.errorLogCache.readLog(arnames[ix]);
			if (arlist.size() > 0)
			{
				boolean stat = FileStorage.writeLinesToFile(arlist, arnames[ix]);
				if (stat)
				{
					++successes;
				}
			}
		}
		displayCopyStatusMessage(successes, arnames.length, "CopyingErrorLogFilesStatusMess");
	}

	private void copyTraceFilesToSDCard()
	{
		IntHolder numFilesChecked = new IntHolder(0);
		// The return value is taken as the number of files written, and the holder receives the
		// number checked.
		int numFilesWritten = AppMain.appRepository.tracer.countTraceFiles(numFilesChecked);
		displayCopyStatusMessage(numFilesWritten, numFilesChecked.value, "CopyingTraceLogFilesStatusMess");
	}

	private void displayCopyStatusMessage(int numWritten, int numChecked, String template)
	{
		String status = "";
		String warning = "";
		// The template gets the checked count as its first parameter and the written count as its
		// second.
		String[] params = { String.valueOf(numChecked), String.valueOf(numWritten) };
		String statusTemplate = Messages.getText(template);
		status = StringUtils.format(statusTemplate, params);
		// Any shortfall, such as 3 checked and 2 written, adds the localized cannot-write warning
		// in front of the status.
		if (numWritten < numChecked)
		{
			warning = Messages.getText("CannotWriteToSDCard") + "  ";
		}
		status = warning + status;
		StatusMessage statusMessage = new StatusMessage(status, Messages.getText("ProgramName"));
		hostShowMessage(statusMessage.message, statusMessage.title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_files);

		String[] texts = new String[2];
		texts[0] = Messages.getText("CopyErrorFilesToSDCard");
		texts[1] = Messages.getText("CopyTraceFilesToSDCard");

		ListView listView = findViewById(R.id.logFilesListView);
		ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, texts);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				showProgressDialog(Messages.getText("CopyingToSD"));
				// Position 0 is the error-log entry and position 1 the trace entry, matching the
				// order of texts.
				if (position == 0)
				{
					new CommandThread(new Runnable()
					{
						@Override
						public void run()
						{
							copyErrorFilesToSDCard();
						}
					}).start();
				}
				else if (position == 1)
				{
					new CommandThread(new Runnable()
					{
						@Override
						public void run()
						{
							copyTraceFilesToSDCard();
						}
					}).start();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		AppMain.inactivityMonitor.recordActivity();
		// Only back is handled here; other keys return false without reaching the base class.
		if (keyCode == event.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		this.doThisOnResume();
	}

	@Override
	public void onUserInteraction()
	{
		// With no inactivity monitor, neither the activity is recorded nor the base method called.
		InactivityMonitor activityMonitor = AppMain.inactivityMonitor;
		if (activityMonitor != null)
		{
			activityMonitor.recordActivity();
			super.onUserInteraction();
		}
	}

	/**
	 * Pairs the status text with the dialog title for hostShowMessage.
	 */
	private class StatusMessage
	{
		public String message;
		public String title;

		public StatusMessage(String newMessage, String newTitle)
		{
			message = newMessage;
			title = newTitle;
		}
	}
};
