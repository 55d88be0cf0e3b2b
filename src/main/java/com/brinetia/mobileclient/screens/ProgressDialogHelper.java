/*
 * Shows, updates and dismisses one shared progress dialog, keeping all of its state in static
 * fields, so every instance drives the same dialog. showProgress and dismissProgress act directly
 * on the main thread and otherwise post a message to dialogHandler, which calls showProgressDialog
 * or stopProgress. Progress values pass through a min/max range before they reach the dialog, and
 * updates are pushed to the UI thread with runOnUiThread. While the cancelled flag is set, a
 * timeout thread sends progressHandler a percentage based on elapsed time every two seconds, until
 * setCancelled(false) stops it.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import app.engine.CommandThread;
import app.marker.Messages;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.DiscreteSpinnerDialog;
import com.brinetia.mobileclient.ui.ProgressDialogBase;
import com.brinetia.mobileclient.ui.ThemedProgressDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ProgressDialogHelper {

	/**
	 * While true, a timeout thread started by a show call keeps sending elapsed-time progress;
	 * setCancelled and the dismiss paths clear it.
	 */
	private static boolean cancelled;
	private static CommandThread timeoutThread;
	/**
	 * Together with minProgress, this bounds the range that computeProgressPercent maps 0..100
	 * into.
	 */
	private static int maxProgress = 100;
	private static ProgressDialogBase dialog=null;
	private static int minProgress;
	/**
	 * Set by each constructor call, so the most recently constructed helper decides which activity
	 * owns new dialogs.
	 */
	private static WeakReference<Activity> activityRef;
	public static Boolean showRequested = false;
	public static boolean suppressed = false;
	private static int currentProgress = 0;
	private static String message = new String();
	private static boolean indeterminate = false;
	private static boolean cancelable = false;
	private static int progressStyle = ProgressDialog.STYLE_HORIZONTAL;
	private static boolean messagePosted = false;
	/**
	 * Shared by both updater runnables, so a pending message post also holds back a progress post
	 * until it runs, and the other way round.
	 */
	private static boolean updatePosted = false;

	private static Runnable progressUpdater = new Runnable()
	{
		public void run() {
			updatePosted = false;
			if (dialog != null && dialog.isShowing()) {
				// computeProgressPercent is applied again here to the stored currentProgress.
				dialog.setProgress(computeProgressPercent(currentProgress));
			}
		}
	};

	private static Runnable messageUpdater = new Runnable()
	{
		public void run() {
			updatePosted = false;
			if (dialog != null && dialog.isShowing()) {
				dialog.setMessage(message);
			}
		}
	};

	/**
	 * Carries the show parameters from the calling thread to showProgressDialog; fromBackground
	 * records whether the request came through the handler.
	 */
	private class ProgressRequest {
		String message;
		boolean indeterminate;
		boolean cancelable;
		int progressStyle;
		boolean fromBackground = false;

		public ProgressRequest (String message, boolean indeterminate, boolean cancelable, int progressStyle, boolean fromBackground) {
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
			this.progressStyle = progressStyle;
			this.fromBackground = fromBackground;
		}

		public ProgressRequest () {
		}
	}
	
	public ProgressDialogHelper (Activity screen) {
		activityRef = new WeakReference<Activity>(screen);
	}

	public static boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Rebuilds the dialog from the stored static fields, but only when a show was requested and
	 * not suppressed.
	 */
	public static void showPendingDialog () {
		synchronized (showRequested) {
			if (showRequested && !suppressed) {
				if (dialog == null) {
					// style 3 selects the discrete spinner dialog
					if (progressStyle == 3) {
						dialog = new DiscreteSpinnerDialog(activityRef.get());
					}
					else {
						dialog = new ThemedProgressDialog(activityRef.get());
					}
				}
				dialog.setProgressStyle(progressStyle);
				dialog.setTitle(Messages.getString(0, "ProgramName"));
				try {
					dialog.setMessage(message);
				}
				catch (Exception ex) {
					logError("Error in runShowProgressDialogAfterResume:setMessage " + ex.getMessage());
					return;
				}
				dialog.setIndeterminate(indeterminate);
				dialog.setCancelable(cancelable);
				dialog.setOwnerActivity(activityRef.get());
				if (!dialog.isShowing()) {
					dialog.show();
				}
				dialog.setProgress(currentProgress);

				// A new timeout thread is started on each call while cancelled is set.
				if (isCancelled()) {
					timeoutThread = new CommandThread(new Runnable() {

						public void run() {
							try {
								updateCommTimeout();
							}
							catch (Exception ex) {
								logError("Error in runShowProgressDialogAfterResume:updateCommTimeOut " + ex.getMessage());
							}
						}

					});
					timeoutThread.start();
				}
			}
		}
	}

	public static void dismissDialog() {
		// Besides closing the dialog, this clears the app's update-available flag.
		AppMain.appUpdateAvailable = false;
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.setIcon(null);
			dialog = null;
		}
	}

	private static void updateCommTimeout()
	{
		long before = System.nanoTime();
		//wait 2 seconds between progress updates
		while (cancelled) {
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException ex) {
				//let it wake up anyway
			}
			if (cancelled) {
				int total = Services.client.getTimeout();
				if (total > 0) {             
					long current = System.nanoTime();
					// The long division runs before the conversion to double, so only whole
					// seconds count: 7.9 s elapsed with a timeout of 30 gives 7 / 30 × 100 = 23
					// percent.
					double elapsed = (current - before) / 1000000000L;
					int percentage = (int)((((elapsed / total) * 100)));
             		// Percentages are sent only when there is no dialog or it is a
             		// ThemedProgressDialog, so a discrete spinner never gets timed progress.
             		if ((dialog == null) || (dialog instanceof ThemedProgressDialog)) {
             			Message msg = Message.obtain();
             			msg.what = INCREMENT_PROGRESS_BAR;
             			msg.obj = percentage;
             			progressHandler.sendMessage(msg);
             		}
				}
             }
		}
	}

	public void showProgress(String message, boolean indeterminate, boolean cancelable, int progressStyle) {
		// Any current dialog is torn down first, so each show starts from a fresh dialog and
		// progress 0.
		dismissProgress();

		synchronized (showRequested) {
			showRequested = true;
			currentProgress = 0;
			ProgressDialogHelper.message = message;
			ProgressDialogHelper.indeterminate = indeterminate;
			// The caller's cancelable argument is not used; the stored flag and the request are
			// both set to false.
			ProgressDialogHelper.cancelable = false;
			ProgressDialogHelper.progressStyle = progressStyle;

			Message msg = Message.obtain();
			msg.what = SHOW_PROGRESS_DIALOG;
			//put params on message
			ProgressRequest dialogInfo = new ProgressRequest(message, indeterminate, false, progressStyle, false);
			msg.obj = dialogInfo;
			
			// Off the main looper, or on a thread with no looper, the request is posted to
			// dialogHandler; on the main thread the dialog is shown right away.
			if ((Looper.myLooper() == null) || (!Looper.myLooper().equals(Looper.getMainLooper()))) {
				dialogInfo.fromBackground = true;
				messagePosted = true;
				dialogHandler.sendMessage(msg);
			}
			else {
				dialogInfo.fromBackground = false;
				messagePosted = false;
				showProgressDialog(dialogInfo);
			}
		}
	}

	public void showProgressMessage(String message) {
		showProgress(message, true, false, ProgressDialog.STYLE_SPINNER);
	}

	public void showCurrentProgress () {
		// Shows the last stored message again, with style 3.
		showProgress(message, true, false, 3);
	}

	public static void updateProgress (int currentProgress) {
		int oldProgress = ProgressDialogHelper.currentProgress;
		// The raw value is mapped into the current range before it is stored; with range 20..60,
		// an input of 50 stores 40.
		ProgressDialogHelper.currentProgress = computeProgressPercent(currentProgress);
		
		if (oldProgress != ProgressDialogHelper.currentProgress) {
			if ((dialog != null) && (dialog instanceof ThemedProgressDialog) && dialog.isShowing()) {
				// With no current activity the updater runs on the calling thread; otherwise it is
				// posted once until it runs and clears updatePosted.
				if (AppMain.currentActivity == null)
					progressUpdater.run();
				else {
					if (updatePosted == false) {
						updatePosted = true;
						AppMain.currentActivity.runOnUiThread(progressUpdater);
					}
				}
			}
		}
	}
	
	public int getProgress () {
		return currentProgress;
	}

	public void dismissProgress() {
		synchronized (showRequested) {
			showRequested = false;
			
			Message msg = Message.obtain();
			msg.what = DISMISS_PROGRESS_DIALOG;
			ProgressRequest dialogInfo = new ProgressRequest();
			msg.obj = dialogInfo;
			
			if ((Looper.myLooper() == null) || (!Looper.myLooper().equals(Looper.getMainLooper()))) {
				dialogInfo.fromBackground = true;
				dialogHandler.sendMessage(msg);
			}
			else {
				// Only the main-thread path clears cancelled here; the posted path clears it in
				// dialogHandler before stopping.
				cancelled = false;
				dialogInfo.fromBackground = false;
				stopProgress(dialogInfo);
			}
		}
	}

	public void setProgressRange (int min, int max) {
		minProgress = min;
		maxProgress = max;
	}
	
	public static int computeProgressPercent (int percent) {
		// Integer arithmetic that truncates: min 20, max 60 and percent 50 give 20 + 40 × 50 / 100
		// = 40.
		return minProgress + ((maxProgress - minProgress) * percent)/100;
	}

	public int interpolateProgress (int start, int end, int percentInterval) {
		return start + ((end - start) * percentInterval)/100;
	}

	public void setCancelled(boolean cancel) {
		//interrupt cancellation thread
		if (!cancel) {
			if ((timeoutThread != null) && (timeoutThread.isAlive())) {
				timeoutThread.interrupt();
			}
		}
		//set flag and wait for thread (if running) to exit
		cancelled = cancel;
		// Busy-waits until the timeout thread has ended, blocking the calling thread.
		while (!cancel && (timeoutThread != null) && timeoutThread.isAlive()) {}
		// Moves the range minimum up to the current progress, so later updates fill only what is
		// left: at 40 with max 100, an input of 50 maps to 70.
		setProgressRange(getProgress(), maxProgress);
	}

	public static void showProgressDialog (ProgressRequest dialogInfo) {
		synchronized (showRequested) {
			if (dialog == null) {
				// style 3 selects the discrete spinner dialog
				if (dialogInfo.progressStyle == 3) {
					dialog = new DiscreteSpinnerDialog(activityRef.get());
				}
				else {
					dialog = new ThemedProgressDialog(activityRef.get());
				}
			}
			dialog.setProgressStyle(dialogInfo.progressStyle);
			dialog.setTitle(Messages.getString(0, "ProgramName"));
			// activityRef.get() is dereferenced here; it is null if no helper was ever constructed
			// or the activity has been collected.
			dialog.setIcon(activityRef.get().getDrawable(R.drawable.dsilogo));
			
			try {
				dialog.setMessage(dialogInfo.message);
			}
			catch (Exception ex) {
				// If setting the message fails, the dialog is dismissed and released instead of
				// being shown half set up.
				stopProgress(dialogInfo);
				return;
			}
			
			dialog.setIndeterminate(dialogInfo.indeterminate);
			dialog.setCancelable(dialogInfo.cancelable);
			dialog.setOwnerActivity(activityRef.get());
			if (!dialog.isShowing()) {
				dialog.show();
			}

			if (isCancelled()) {
				timeoutThread = new CommandThread(new Runnable() {

					public void run() {
						try {
							updateCommTimeout();
						}
						catch (Exception ex) {}
					}

				});
				timeoutThread.start();
			}
			
			dialog.show();
			
			// A background request clears messagePosted once its dialog is shown.
			if (dialogInfo.fromBackground  && messagePosted) {
				messagePosted = false;
			}
		}
	}

	public static void stopProgress (ProgressRequest dialogInfo) {
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
					
				// The icon is cleared and the field set to null so the next show builds a new
				// dialog.
				dialog.setIcon(null);
				dialog = null;
			}
		}
		catch (Exception ex) {
			logError(String.format(Locale.getDefault(), "Error in stopProgress %s ", ex.getMessage()));
		}
	}

	public void updateMessage(String message) {
		ProgressDialogHelper.message = message;
		if ((dialog != null) && dialog.isShowing()) {
			if (AppMain.currentActivity == null)
				messageUpdater.run();
			else {
				// Uses the same single-post guard as updateProgress, and the same fallback to
				// running inline when there is no current activity.
				if (updatePosted == false) {
					updatePosted = true;
					AppMain.currentActivity.runOnUiThread(messageUpdater);
				}
			}
		}
	}

	private static void logError(String message) {
		if (AppMain.appRepository != null) {
			String prefix = String.format(Locale.getDefault(), "", "DialogHelper", message);
			AppMain.appRepository.logMessage(prefix);
		}
	}

	static final int SHOW_PROGRESS_DIALOG = 25;
	static final int DISMISS_PROGRESS_DIALOG = 26;
	static final int INCREMENT_PROGRESS_BAR = 28;
	static final int UNHIDE_PROGRESS_BAR = 29;
	
	/**
	 * Created with the no-argument Handler constructor, so it runs messages on the looper of the
	 * thread that first loads this class; it handles only timed progress increments and unhide
	 * requests.
	 */
	static final Handler progressHandler = new Handler() {

		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what) {
				case INCREMENT_PROGRESS_BAR:
					try {
						updateProgress(((Integer) msg.obj).intValue());
					}
					catch (Exception ex) {
						logError("Error in handleMessage:INCREMENT_PROGRESS_BAR " + ex.getMessage());
					}
					break;
				case UNHIDE_PROGRESS_BAR:
					try {
						synchronized (showRequested) {
							if (showRequested) {
								if ((dialog != null) && dialog.isShowing()) {
									dialog.show();
								}
							}
						}
					}
					catch (Exception ex) {
						logError("Error in handleMessage:UNHIDE_PROGRESS_BAR " + ex.getMessage());
					}
					break;
			}
		}
	};

	/**
	 * Receives show and dismiss requests posted from background threads; the dismiss path also
	 * clears cancelled.
	 */
	static final Handler dialogHandler = new Handler() {

		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what) {
				case SHOW_PROGRESS_DIALOG:
					try {
						showProgressDialog((ProgressRequest)msg.obj);
					}
					catch (Exception ex) {
						logError("Error in handleMessage:SHOW_PROGRESS_DIALOG " + ex.getMessage());
					}
					break;
				case DISMISS_PROGRESS_DIALOG:
					try {
						cancelled = false;
						stopProgress((ProgressRequest)msg.obj);
					}
					catch (Exception ex) {
						logError("Error in handleMessage:DISMISS_PROGRESS_DIALOG " + ex.getMessage());
					}
					break;
			}
			// The request object is released once it has been handled.
			msg.obj = null;
		}

	};

	/**
	* @param context the context to theme
	* @return new AlertDialog.Builder with the logo icon in an AppCompat light alert dialog theme
	*/
	public static AlertDialog.Builder createDialogBuilder(Context context) {
		// The builder is wrapped in the AppCompat light alert theme so the dialog uses that theme
		// whatever the context's own theme is.
		ContextThemeWrapper themeAlertDialog = new ContextThemeWrapper(context, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
		AlertDialog.Builder builder = new AlertDialog.Builder(themeAlertDialog)
				.setIcon(R.drawable.dsilogo);
		return builder;
	}

}
