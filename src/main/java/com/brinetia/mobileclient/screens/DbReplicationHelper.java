/*
 * Runs local database replication in two background stages. startDbReplication stores the
 * full/partial flag and, when communication is enabled, starts EnvironmentListTask, which fetches
 * the server's environment list into replicationParams. On success chooseEnvironment takes the
 * sole environment or lets the user pick one in a dialog, then starts ReplicationTask, which
 * prepares the database off the UI thread and reports through the session's logEntry. Stages pass
 * data only through the static fields, which each earlier stage sets before the next reads them.
 */
package com.brinetia.mobileclient.screens;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import app.login.ClientSession;
import app.comm.status.ServerStatus;
import app.cache.list.SessionTracer;
import app.marker.Messages;
import app.util.LongHolder;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import java.util.ArrayList;

public class DbReplicationHelper {

	private static String selectedEnvironment;
	private static CharSequence[] environmentNames;
	/**
	 * Read by both tasks and by showReplicationStarted to choose the replication mode and the full
	 * or partial messages.
	 */
	private static boolean fullReplication = false;
	
	// holds the environment list ('|' separated) returned by the server
	private static StringHolder replicationParams = new StringHolder();
	
	
	// Called once an environment has been chosen
	static void runReplication() {
		startReplicationTask();
	}
	


	

	private static void chooseEnvironment() {

		// clear out the environment
		selectedEnvironment = null;

		boolean isThereMoreThanOneEnv = false;
		// A value with no '|' is the only environment, e.g. "Dev" makes selectedEnvironment "Dev"
		// and replication starts with no dialog.
		if (replicationParams.value.contains("|")) {
			isThereMoreThanOneEnv = true;
			environmentNames = StringUtils.splitByChar(replicationParams.value,
					'|');
		} else {
			// the only one there is
			selectedEnvironment = replicationParams.value;
		}

		if (isThereMoreThanOneEnv) {

			AlertDialog.Builder builder = ProgressDialogHelper
					.createDialogBuilder(AppMain.currentActivity);

			builder.setCancelable(false);
			builder.setTitle(Messages.getString("ChooseEnvDlg"));

			builder.setPositiveButton(Messages.getString("Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Still null if Yes is pressed before any item is tapped, since the list
					// starts with none checked; progress then ends and nothing is replicated.
					if (selectedEnvironment != null) {
						runReplication();
						dialog.cancel();
						showReplicationStarted();
					} else {
						dialog.cancel();
						Services.logger.endProgress();
					}

				}
			});

			builder.setNegativeButton(Messages.getString("No"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Services.logger.endProgress();
				}
			});

			builder.setSingleChoiceItems(environmentNames, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedEnvironment = (String) environmentNames[which];
						}
					});

			Dialog dialog = builder.create();

			// Progress ends while the user chooses; the Yes handler shows the replication message
			// again via showReplicationStarted.
			Services.logger.endProgress();
			dialog.show();
		} else {

			// there is only one to set as the environment
			// just go in and run db rep
			startReplicationTask();
		}
	}

	//
	// DB REP TASK
	//
	private static class ReplicationTask extends
			AsyncTask<Void, Void, String> {

		ClientSession owner;

		ReplicationTask(ClientSession parent) {
			owner = parent;
		}

		@Override
		protected void onPostExecute(String result) {

			Services.logger.endProgress();

			String title = null;
			// An empty result from prepareDatabase counts as success and is replaced by the
			// completion text matching fullReplication; any other text is shown as the error.
			if (StringUtils.isEmpty(result)) {
				// passed..
				title = Messages.getString("ProgramName");
				result = (DbReplicationHelper.fullReplication) ? Messages
						.getString("CompleteFullRep") : Messages.getString("CompletePartRep");
			} else {
				// error
				title = Messages.getString("Error");
			}

			owner.logEntry(result, title);
		}

		@Override
		protected void onPreExecute() {
			MCActivity activity = AppMain.currentActivity;
			// Continues the bar from its current value up to 80, after the environment-list stage
			// used 0 to 20.
			activity.setProgressBarRange(activity.getProgress(), 80);
			AppMain.currentActivity.setIsWaitingForServer(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			LongHolder replicatedSize = new LongHolder();
			// replicatedSize is filled by prepareDatabase and used only in the log line; the
			// returned message goes to onPostExecute.
			String msg = Services.localDbManager.prepareDatabase(
					DbReplicationHelper.fullReplication,
					DbReplicationHelper.selectedEnvironment, replicatedSize);

			String strLog = String.format(
					"Completed %s DBRep for environment %s . Replicated Size is %d",
					(DbReplicationHelper.fullReplication) ? "Full" : "Partial",
					DbReplicationHelper.selectedEnvironment,
					replicatedSize.value);

			logError(strLog, null);

			return msg;
		}
	}

	/**
	 * Used for progress messages as well as errors: the tracer gets the raw text, the error log
	 * gets it prefixed with "LocalDBReplication : ", and e may be null.
	 */
	static private void logError(String msg, Exception e) {
		String logMessage = String.format("LocalDBReplication : %s",
				new Object[] { msg });

		AppMain.appRepository.tracer.traceIf(
				SessionTracer.TraceCategory.Operations, msg);

		Services.fileOptions.logError(2, logMessage, e);
	}
	//
	// ENVIRONMENT LIST TASK
	//
	private static class EnvironmentListTask extends
			AsyncTask<Void, Void, ServerStatus> {

		ClientSession owner;

		EnvironmentListTask(ClientSession parent) {
			owner = parent;
		}

		@Override
		protected ServerStatus doInBackground(Void... params) {

			logError("Getting Environments", null);

			ArrayList<String> arr = new ArrayList<String>();

			return owner.client.getEnvironmentList(
					DbReplicationHelper.replicationParams, arr);
		}

		@Override
		protected void onPreExecute() {
			showReplicationStarted();
			AppMain.currentActivity.setIsWaitingForServer(true);
			AppMain.currentActivity.setProgressBarRange(0, 20);
			AppMain.currentActivity.incrementProgressDialogTo(0);
		}

		@Override
		protected void onPostExecute(ServerStatus onlineStatus) {

			// CannotConnect gets its own message; any other non-OK status is reported as failing
			// to get the environment list.
			if (onlineStatus == ServerStatus.CannotConnect) {
				owner.logEntry(
						Messages.getString("CommCannotConnectStatus"),
						Messages.getString("Error"));
			} else {
				if (onlineStatus != ServerStatus.OK) {
					owner.logEntry(
							Messages.getString("LocalDB_CantGetEnvList"),
							Messages.getString("Error"));
				} else {
					// online and ok

					logError("Environments for DBRep "
							+ DbReplicationHelper.replicationParams, null);

					// GET THE ENVIRONMENT
					// AFTER THIS CALL THE ASYNC TASK TO DO THE DB REP
					chooseEnvironment();

				}
			}
		}

	}

	private static void startReplicationTask() {
		new ReplicationTask(AppMain.appRepository).execute();
	}

	private static void showReplicationStarted() {
		String msg;
		if (fullReplication) {
			msg = Messages.getString("PerformFullRep");
		} else {
			msg = Messages.getString("PerformPartRep");
		}
		Services.logger.removeFile(msg);
	}
	
	public static void startDbReplication(boolean isFull) {

		ClientSession owner = AppMain.appRepository;
		
		// Set before either task starts, since later stages read it.
		fullReplication = isFull;
		try {
					
			if (owner.isCommEnabled()) {
				new EnvironmentListTask(owner).execute();
			} else {
				
				owner.logEntry(
						Messages.getString("CommNotEnabled"),
						Messages.getString("ProgramName"));
			}

		} catch (Exception e) {
			logError("Exception in DBReplication ", e);
			// The try body throws no checked exception, so Java's precise rethrow compiles without
			// a throws clause; callers still see the failure after it is logged.
			throw e;
		}
	}
	
}
