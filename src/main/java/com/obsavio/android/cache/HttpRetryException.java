/*
 * Checked exception that HttpConnection.retry throws after three retries, or when the status is
 * not retryable.
 */
package com.obsavio.android.cache;

public class HttpRetryException extends Exception {
	public HttpRetryException(final String message) {
		super(message);
	}
}
