package com.elnebex.android.client.exception;

/**
 * Checked exception with no message or cause; only its type is meaningful.
 */
public class UploadIncompleteException extends Exception
{
}
