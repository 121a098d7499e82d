/*
 * Status-coded exception; getMessage gives "URL: AccountLockedException Resp. code:423".
 */
package com.elnebex.android.client.exception;

public class AccountLockedException extends HttpNetworkException {
	public AccountLockedException() {
		super("AccountLockedException", JottaStatusTypes.SC_LOCKED.getStatusCode());
	}
}
