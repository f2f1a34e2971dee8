/*
 * Stand-in for Facebook's Android SDK (sign-in and Graph service), which can't be had here:
 * the error the service reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
