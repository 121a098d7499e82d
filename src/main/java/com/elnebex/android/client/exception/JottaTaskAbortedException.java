/*
 * Checked exception without message or cause; only its type matters.
 */
package com.elnebex.android.client.exception;

public class JottaTaskAbortedException extends Exception
{
}
