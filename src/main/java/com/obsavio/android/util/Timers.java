package com.obsavio.android.util;

/**
 * Debug timer class used to time (in milliseconds) certain code execution.
 *
 * The timer can be started and stopped, and the total time taken will be
 * logged.
 */
public class Timers {

	public static class Timer {

		private String label = null;
		private long startTime = 0;
		private long endTime = 0;

		/** Starts a timer whose label is formatted from the given arguments. */
		public Timer(String label, Object... args) {
			// The label is a format pattern. A bad pattern throws from this constructor, because
			// it does not go through Logger2's fallback.
			this.label = String.format(label, args);
			Logger2.info("Timer", "STARTING: %s", this.label);
			startTime = System.currentTimeMillis();
		}

		/** Stops the timer and logs the elapsed time. */
		public void stop() {
			// May be called more than once; each call logs the time since construction.
			endTime = System.currentTimeMillis();
			Logger2.info("Timer",
					"FINISHED in %dms: %s",
					(endTime - startTime),
					label);
		}

		/** Starts a timer with the given label. */
		public Timer(String label) {
			// Used when no arguments follow, so a '%' in the label is kept literally.
			Logger2.info("Timer", "STARTING: %s", label);
			this.label = label;
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Always goes through the formatting constructor, even with no arguments.
	 */
	public static Timer startTimer(String label, Object... args) {
		return new Timer(label, args);
	}
}
