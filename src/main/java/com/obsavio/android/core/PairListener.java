/*
 * Callback that receives one key string and one value string per call.
 */
package com.obsavio.android.core;

public interface PairListener {
	public void accept(String k, String v);
}
