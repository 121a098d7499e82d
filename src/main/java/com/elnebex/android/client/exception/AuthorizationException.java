package com.elnebex.android.client.exception;

/**
 * Exception with status 401, which getLocalizedMessage turns into the wrong-username-or-password
 * string.
 */
public class AuthorizationException extends HttpNetworkException {
	public AuthorizationException() {
		super("AuthorizationException", JottaStatusTypes.UNAUTHORIZED.getStatusCode());
	}
}
