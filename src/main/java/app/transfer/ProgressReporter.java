package app.transfer;

public interface ProgressReporter {
	/**
	 * Show transfer progress bar
	 */
	void showBusy();
	/**
	 * Set the progress bar percentage value
	 * @param current Current value
	 * @param max Maximum value
	 */
	void setProgress(int current, int max);
	/**
	 * Set the progress bar percentage value
	 * @param current Current value
	 * @param max Maximum value
	 */
	void setProgress(long current, long max);
	/**
	 * Conditionally set the message to indicate the traffic direction
	 * @param type to Server otherwise from Server
	 */
	void setTransferType(TransferType type);

	// Constants for indicating the direction
	enum TransferType {
		Upload, DownLoad
	}
}
