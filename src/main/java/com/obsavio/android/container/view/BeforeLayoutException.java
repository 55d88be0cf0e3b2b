package com.obsavio.android.container.view;

/**
 * A value was asked for that exists only once the container is laid out.
 */
public class BeforeLayoutException extends RuntimeException {
	public BeforeLayoutException(String message) {
		super(message);
	}
}
