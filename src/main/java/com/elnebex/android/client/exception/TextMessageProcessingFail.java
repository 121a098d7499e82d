/*
 * Checked exception that always carries a message, its only constructor.
 */
package com.elnebex.android.client.exception;

public class TextMessageProcessingFail extends Exception
{
	public TextMessageProcessingFail(String message){
		super(message);
	}

}
