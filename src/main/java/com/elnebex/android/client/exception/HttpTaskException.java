/*
 * Checked exception built either from a message or by wrapping a cause.
 */
package com.elnebex.android.client.exception;

public class HttpTaskException extends Exception {

    public HttpTaskException(String msg) {
    	super(msg);
    }


    public HttpTaskException(Throwable t) {
    	super(t);
    }
}
