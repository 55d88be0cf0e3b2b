/*
 * Checked exception that carries only a message string.
 */
package com.obsavio.android.core;

public class LayoutException extends Exception
{
    public LayoutException(String data)
    {
        super(data);
    }
}
