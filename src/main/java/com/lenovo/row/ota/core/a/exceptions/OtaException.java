/*
 * Root checked exception for the update code. Every other exception in this package extends it, so
 * one catch clause handles all of them while the subtypes still tell the kinds apart.
 */
package com.lenovo.row.ota.core.a.exceptions;

@SuppressWarnings("serial")
public class OtaException extends Exception {
    public OtaException() {
        super();
    }

    public OtaException(String detailMessage) {
        super(detailMessage);
    }

    public OtaException(Throwable throwable) {
        super(throwable);
    }

    public OtaException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
