package com.garletia.common.security.httpclient;

/**
 * Signals fatal SSL initialization error.
 */
public class AuthSSLInitializationError extends Error {

    /**
     * Creates a new AuthSSLInitializationError.
     */
    public AuthSSLInitializationError() {
        // Being an Error, it is unchecked and passes through catch (Exception) blocks.
        super();
    }

    /**
     * Creates a new AuthSSLInitializationError with the specified detail
     * message.
     * 
     * @param message
     *            The exception detail message
     */
    public AuthSSLInitializationError(String message) {
        super(message);
    }

}
