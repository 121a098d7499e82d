package com.elnebex.android.client.exception;

/**
 * Network exception with no status code, built with or without a message.
 */
public class DownloadedFileSizeMismatchException extends NetworkException {

	public DownloadedFileSizeMismatchException() {
	}
	
	public DownloadedFileSizeMismatchException(String msg) {
		super(msg);
	}
}
