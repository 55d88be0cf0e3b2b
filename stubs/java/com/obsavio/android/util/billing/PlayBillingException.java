// Stand-in: part of the in-app billing helper of the wire engine, which needs Google Play Billing
// (not on Maven Central). Failure of a billing call.
package com.obsavio.android.util.billing;

public class PlayBillingException extends Exception {
	public PlayBillingException(String message) {
		super(message);
	}
}
