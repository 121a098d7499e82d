/*
 * Checked wrapper of a cause; the IOException overload stores it exactly like the Exception one.
 */
package com.elnebex.android.client.exception;

import java.io.IOException;

public class PostProcessResultException extends Exception
{
	public PostProcessResultException(Exception e)
	{
		super(e);
	}

	public PostProcessResultException(IOException e)
	{
		super(e);
	}

}
