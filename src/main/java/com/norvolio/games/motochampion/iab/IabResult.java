/*
 * Pairs a billing response code with a message; only code 0 counts as success, and both the
 * service's user-canceled code 1 and the helper's own -1005 count as a user cancel.
 */
package com.norvolio.games.motochampion.iab;

/**
 * The result of an in-app billing operation: the response code and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isUserCancel() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
				|| mResponse == IabHelper.IABHELPER_USER_CANCELLED;
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
