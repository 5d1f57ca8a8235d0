/*
 * An immutable pair of response code and message that BillingClient returns and hands to
 * listeners. Success means a response of exactly 0, so every negative client code and every
 * nonzero store code reads as failure.
 */
package com.fenlerel.billing;

/**
 * Outcome of a store operation: a response code, 0 for success, and a message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	/**
	 * @param response the store's response code, or a negative code of BillingClient.
	 * @param message what happened.
	 */
	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * @return the message with the response code.
	 */
	public String getMessage() {
		// Appends the code; for example, "Purchase cancelled (response -1005)".
		return message + " (response " + response + ")";
	}

	/**
	 * @return true if the response is 0.
	 */
	public boolean isSuccess() {
		return response == 0;
	}

	/**
	 * @return true if the response is not 0.
	 */
	public boolean isFailure() {
		return !isSuccess();
	}
}
