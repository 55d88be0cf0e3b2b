package com.obsavio.android.core;

/**
 * Position of an opening or closing bracket of a placeholder.
 */
class BracketToken {
	final int position;
	final boolean opening;

	BracketToken(int position, boolean opening) {
		this.position = position;
		this.opening = opening;
	}
}
