/*
 * OtaException subtype with no added state, letting callers catch this case apart from the other
 * update errors. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class ShouldNotHappenException extends OtaException {
    public ShouldNotHappenException() {
        super();
    }

    public ShouldNotHappenException(String detailMessage) {
        super(detailMessage);
    }

    public ShouldNotHappenException(Throwable throwable) {
        super(throwable);
    }

    public ShouldNotHappenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
