/*
 * Implements the AppFileLoader callbacks by forwarding each one to the screen that
 * AppMain.currentActivity holds at the moment of the call. Every method re-reads that field
 * instead of caching it, so calls keep reaching whichever screen is in front after navigation.
 * When no activity is present, void callbacks do nothing and queries return a fallback: the
 * passed-in state for checkFileState, false for the boolean checks and 0 for getProgress. Several
 * callbacks reach host methods with different names, so the activity method called in each body is
 * what decides the result.
 */
package app.device;

import android.app.ProgressDialog;

import app.localdb.AppFileLoader;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

public class ActivityDialogs extends AppFileLoader {

	@Override
	public boolean checkFileState(String fileName, boolean fileState)
	{
		// Without an activity the caller's own fileState is returned unchanged.
		boolean ret = fileState;
		
		MCActivity activity=AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			ret = activity.askYesNoQuestion(fileName, fileState);

		return ret;
	}

	@Override
	public void logMessage(String message)
	{
		MCActivity activity=AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
		{
			// The dialog title comes from the message table entry ProgramName, looked up with a
			// first argument of 0.
			String title = Messages.getString(0, "ProgramName");
			activity.hostShowMessage(message, title);
		}
	}

	@Override
	public void removeFile(String title)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.showProgressDialog(title);
	}

	@Override
	public boolean isNetworkAvailable()
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity == null)
			return false;
		
		boolean result = false;
		if (activity instanceof MCActivity)
			result = activity.hostChangePassword();

		return result;
	}

	@Override
	public boolean isLicensed()
	{
		MCActivity activity = (MCActivity)AppMain.currentActivity;
		if (activity == null)
			return false;;
		
		boolean result = false;
		if (activity instanceof MCActivity)
			result = activity.hostTerminateUser();

		return result;
	}

	@Override
	public void resetProgress()
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.showDiscreteProgressDialog();
	}

	@Override
	public boolean isFileCached(String title)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity == null)
			return false;
		
		boolean result = false;
		if (activity instanceof MCActivity)
			result = activity.hostPrivacySettingAcknowledgement(title);

		return result;
	}

	@Override
	public int getProgress()
	{
		// Stays 0 when there is no activity to ask.
		int progress = 0;
		
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			progress = activity.getProgress();
			
		return progress;
	}

	@Override
	public void deleteFile(String title)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.showProgressDialog(title, false, true, ProgressDialog.STYLE_HORIZONTAL);
	}

	@Override
	public void openFile(String title)
	{
		MCActivity activity=AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.updateProgressDialogMessage(title);
	}

	@Override
	public void showMessage(String title, String message)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.hostShowMessage(message, title);
	}

	@Override
	public void endProgress()
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.dismissProgressDialog();
	}

	@Override
	public void setProgressStep(int value, int limit)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.setProgressBarRange(value, limit);
	}

	@Override
	public void setProgress(int position)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.incrementProgressDialogTo(position);
	}

	@Override
	public void setProgressVisible(boolean visible)
	{
		MCActivity activity = AppMain.currentActivity;
		if (activity != null && activity instanceof MCActivity)
			activity.setIsWaitingForServer(visible);
	}

}
