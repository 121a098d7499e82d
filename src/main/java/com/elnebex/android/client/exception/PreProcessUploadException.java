/*
 * Checked exception that either wraps a cause or carries nothing.
 */
package com.elnebex.android.client.exception;

public class PreProcessUploadException extends Exception
{
	public PreProcessUploadException(Exception e){
		super(e);
	}

	public PreProcessUploadException() {
	}
}
