/*
 * Status-coded exception with code 507, which getLocalizedMessage leaves as the plain getMessage
 * text.
 */
package com.elnebex.android.client.exception;

public class AccountOutOfSpaceException extends HttpNetworkException {
	public AccountOutOfSpaceException() {
		super("AccountOutOfSpaceException", JottaStatusTypes.SC_INSUFFICIENT_STORAGE.getStatusCode());
	}
}
