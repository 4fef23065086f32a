/*
 * OtaException subtype that also carries an HTTP status code. setHttpCode returns the same object,
 * so it chains onto construction, as in new OtaExceptionServerError(msg).setHttpCode(503).
 */
package com.lenovo.row.ota.core.a.exceptions;

public class OtaExceptionServerError extends OtaException {
    /**
     * Stays 200 unless setHttpCode is called; no constructor sets it.
     */
    private int httpCode = 200;

    public OtaExceptionServerError() {
        super();
    }

    public OtaExceptionServerError(String detailMessage) {
        super(detailMessage);
    }

    public OtaExceptionServerError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public OtaExceptionServerError(Throwable throwable) {
        super(throwable);
    }

    public OtaExceptionServerError setHttpCode(int code) {
        httpCode = code;

        return this;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
