// Working replacement of the packet library's CancelException: thrown to drop a packet that a handler cancelled.
package com.viaversion.viaversion.exception;

public class CancelException extends RuntimeException {

    public static final CancelException CACHED = new CancelException();

    public CancelException() {
        super(null, null, false, false);
    }
}
