/*
 * Stand-in for Facebook's Android SDK (sign-in and Graph service), which can't be had here:
 * the error a login dialog reports.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
