package app.transfer;

import app.marker.Messages;
import app.util.Services;

/**
 * An implementation of {@link ProgressReporter}
 */
public class UiProgressReporter implements ProgressReporter {

	@Override
	public void showBusy() {
		Services.logger.resetProgress();
	}

	/**
	 * If type is Upload set the dialog message to "Uploading file"
	 * else if type is DownLoad set the dialog message to "Downloading file"
	 */
	@Override
	public void setTransferType(TransferType type) {
		String message = "";
		if(type == TransferType.Upload)
			message = Messages.getString(0, "UN_UploadingFile");
		else if(type == TransferType.DownLoad)
			message = Messages.getString(0, "Download");

		Services.logger.openFile(message);
	}

	/**
	 * Set the progress bar value
	 * @param current
	 * @param max
	 */
	@Override
	public void setProgress(int current, int max)  {
		Services.logger.setProgress((int)((long)current * 100 / max));
	}

	@Override
	public void setProgress(long current, long max) {
		Services.logger.setProgress((int)(current * 100 / max));
	}

}
