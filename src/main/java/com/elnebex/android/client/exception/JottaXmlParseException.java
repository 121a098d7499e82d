/*
 * Unchecked exception carrying only a message, so throwers need not declare it.
 */
package com.elnebex.android.client.exception;

@SuppressWarnings("serial")
public class JottaXmlParseException extends RuntimeException {

	public JottaXmlParseException(String msg) {
		super(msg);
	}
}
