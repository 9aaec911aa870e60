/*
 * Checked exception that carries an integer error code and puts it in its message; the no-argument
 * constructor uses -1.
 */
package com.garrobex.telemetry.errors;

public class ErrorCodeException extends Exception {

    private int code;

    public ErrorCodeException() {
        this(-1);
    }

    public ErrorCodeException(int aErrorCode) {
        super("error code is " + aErrorCode);
        code = aErrorCode;
    }

    public int getCode() {
        return code;
    }
}
