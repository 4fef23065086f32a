/*
 * OtaException subtype with no added state, letting callers catch the no-free-storage case on its
 * own. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionNoFreeStorage extends OtaException {
    public OtaExceptionNoFreeStorage() {
        super();
    }

    public OtaExceptionNoFreeStorage(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionNoFreeStorage(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionNoFreeStorage(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
