/*
 * OtaException subtype with no extra state, so callers can catch recovery install errors apart
 * from other update failures. Its constructors forward message and cause unchanged.
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionRecoveryInstallError extends OtaException {
    public OtaExceptionRecoveryInstallError() {
        super();
    }

    public OtaExceptionRecoveryInstallError(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionRecoveryInstallError(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionRecoveryInstallError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
