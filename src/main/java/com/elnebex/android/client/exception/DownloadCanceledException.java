package com.elnebex.android.client.exception;

/**
 * Checked exception without message or cause; only its type carries meaning.
 */
public class DownloadCanceledException extends Exception
{
}
