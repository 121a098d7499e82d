/*
 * Checked exception built from a message, from a cause, or with neither.
 */
package com.elnebex.android.client.exception;

public class UpdateDbTaskFailedException extends Exception
{
	public UpdateDbTaskFailedException(String message){
		super(message);
	}

	public UpdateDbTaskFailedException() {
	}

	public UpdateDbTaskFailedException(Throwable throwable) {
		super(throwable);
	}
}
