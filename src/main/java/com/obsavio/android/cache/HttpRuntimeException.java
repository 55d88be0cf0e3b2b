/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package com.obsavio.android.cache;

public class HttpRuntimeException extends RuntimeException {
	public HttpRuntimeException(final String message) {
		super(message);
	}
}
