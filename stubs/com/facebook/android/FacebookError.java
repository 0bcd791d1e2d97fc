/* Stand-in for the Facebook service's error: a message and the Graph error type. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private final String errorType;

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}
}
