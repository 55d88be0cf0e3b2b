/*
 * Abstract base whose subclasses evaluate against a ClientSession, write into a PageHolder and
 * return an int. The public mutable int fields are read and set directly, and the later ones start
 * at 0.
 */
package app.formula;

import app.login.ClientSession;
import app.util.PageHolder;

public abstract class Formula {
	public int start;
	public int end;
	public int length;
	public int precedence = 0;
	public int flags = 0;
	public int position = 0;
	public int sourceIndex = 0;

	public abstract int evaluate(ClientSession form, PageHolder result) throws Exception;
	/**
	 * Same contract as evaluate, with an extra boolean passed to the subclass.
	 */
	public abstract int evaluateWithFlag(ClientSession form, PageHolder result, boolean pushRight) throws Exception;
}
