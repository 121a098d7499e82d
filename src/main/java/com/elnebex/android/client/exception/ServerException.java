package com.elnebex.android.client.exception;

/**
 * An error the server explained in its own words; getErrorMessage gives that text.
 */
public class ServerException extends Exception {

    private final String errorMessage;

    public ServerException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
