/*
 * OtaException subtype with no added state, so callers can catch errors from parsing server
 * responses separately. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionServerResponseParseError extends OtaException {
    public OtaExceptionServerResponseParseError() {
        super();
    }

    public OtaExceptionServerResponseParseError(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionServerResponseParseError(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionServerResponseParseError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
