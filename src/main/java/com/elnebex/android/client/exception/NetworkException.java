/*
 * Checked base for network failures with an optional message; HttpNetworkException adds a status
 * code.
 */
package com.elnebex.android.client.exception;

public class NetworkException extends Exception {
	
	public NetworkException() {
	}
	
	public NetworkException(String msg) {
		super(msg);
	}
}
