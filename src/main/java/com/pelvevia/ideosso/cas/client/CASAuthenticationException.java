package com.pelvevia.ideosso.cas.client;

/**
 * Exception class used for CAS authentication errors
 *
 */
public class CASAuthenticationException extends Exception {

    /**
     * Constructs an exception.
     *
     * @param msg The message.
     * @param t The throwable.
     */
    public CASAuthenticationException(final String msg, Throwable t) {
        // Keeps the cause, so callers see why validation failed, for example an I/O or parse error
        // from the CAS request.
        super(msg, t);
    }

    /**
     * Constructs an exception.
     *
     * @param msg The message.
     */
    public CASAuthenticationException(final String msg) {
        super(msg);
    }
}
