/*
 * Holds an immutable code and message. Success means exactly code 0, so the helper's negative
 * codes and any positive service code both count as failure.
 */
package com.torlavo.Billing.util;

/** The outcome of a billing call: the service's response code, or IabHelper's own, and a message. */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

	public boolean isFailure() { return !isSuccess(); }

	public String toString() { return mMessage + " (response " + mResponse + ")"; }
}
