/*
 * Measures wall-clock time with System.currentTimeMillis: start records the start time, stop
 * records the stop time, and reset zeroes both. While running, elapsed values are measured against
 * the current time; after stop, against the stop time.
 */
package app.util;

public class Stopwatch {
	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public Stopwatch() {
	}

	public Stopwatch(boolean startNow) {
		if (startNow) {
			start();
		}
	}
	
	public void stop(String caption) {
		stopTime = System.currentTimeMillis();
		this.running = false;
	}

	public long elapsedMillis() {
		long elapsed;

		if (this.running) {
			elapsed = ((System.currentTimeMillis() - startTime));
		} else {
			elapsed = (stopTime - startTime);
		}

		return elapsed;
	}
	
	public void reset() {
		this.stopTime = 0;
		this.startTime = this.stopTime;
		running = false;
	}

	public void start() {
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}

	/**
	 * Milliseconds divided by 1000, so 1500 ms gives 1.5.
	 */
	public double elapsedSeconds() {
		double elapsed;
		if (running) {
			elapsed = (new Long(System.currentTimeMillis() - startTime))
					.doubleValue();
		} else {
			elapsed = (new Long(stopTime - startTime)).doubleValue();
		}
		return elapsed / 1000;
	}
}
