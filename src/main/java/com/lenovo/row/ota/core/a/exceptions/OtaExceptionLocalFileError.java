/*
 * Distinct OtaException subtype with no extra state, so callers can catch local file errors on
 * their own. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionLocalFileError extends OtaException {
    public OtaExceptionLocalFileError() {
        super();
    }

    public OtaExceptionLocalFileError(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionLocalFileError(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionLocalFileError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
