/*
 * OtaException subtype with no extra state, so callers can catch package verification errors on
 * their own. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionVerifyPackage extends OtaException {
    public OtaExceptionVerifyPackage() {
        super();
    }

    public OtaExceptionVerifyPackage(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionVerifyPackage(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionVerifyPackage(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
