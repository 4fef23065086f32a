/*
 * OtaException subtype with no extra state, so callers can catch network errors apart from the
 * others. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionNetwork extends OtaException {
    public OtaExceptionNetwork() {
        super();
    }

    public OtaExceptionNetwork(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionNetwork(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionNetwork(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
