/*
 * Unchecked wrapper for URISyntaxException or UnsupportedEncodingException, so callers need not
 * declare either; the original is kept as the cause.
 */
package com.elnebex.android.client.exception;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

/**
 * Thrown if the underlying URL is malformed.
 */
@SuppressWarnings("serial")
public class JottaUrlFormatException extends RuntimeException
{
	public JottaUrlFormatException(URISyntaxException ex)
	{
		super(ex);
	}

	public JottaUrlFormatException(UnsupportedEncodingException ue) {
		super(ue);
	}
}
