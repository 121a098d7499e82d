package com.elnebex.android.client.exception;

import java.io.IOException;

/**
 * Checked exception from a message or a cause; both cause overloads wrap identically.
 */
public class StorageMediaErrorException extends Exception
{
	public StorageMediaErrorException(String message){
		super(message);
	}

	public StorageMediaErrorException(Exception e) {
		super(e);
	}
	
	public StorageMediaErrorException(IOException e) {
		super(e);
	}
}
