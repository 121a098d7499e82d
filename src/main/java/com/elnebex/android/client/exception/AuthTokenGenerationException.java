/*
 * Checked exception with no message or cause, told apart by its type.
 */
package com.elnebex.android.client.exception;

public class AuthTokenGenerationException extends Exception
{
}
