/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.obsavio.android.container;

public class IncludeException extends RuntimeException {
    
    public IncludeException(String message) {
        super(message);
    }
}
