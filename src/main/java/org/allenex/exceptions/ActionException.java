/*
 * Carries an optional ErrorCode that tells whether a failure arose on the client or came back from
 * the servers it called. Both public String constructors leave the code null, and the ErrorCode
 * constructor uses the code's name as the message. The static factories set LOCAL_ERROR or
 * REMOTE_ERROR together with a message and a cause. Callers must handle a null getErrorCode().
 */
package org.allenex.exceptions;

import java.io.IOException;

/**
 * A failed action, raised on the client (local) or by the servers it called (remote).
 */
public class ActionException extends IOException {

    public enum ErrorCode {
        LOCAL_ERROR,
        REMOTE_ERROR
    }

    private ErrorCode errorCode;

    public ActionException(String message) {
        super(message);
    }

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActionException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    private ActionException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public static ActionException localException(String message) {
        return new ActionException(ErrorCode.LOCAL_ERROR, message, null);
    }

    public static ActionException localException(String message, Throwable cause) {
        return new ActionException(ErrorCode.LOCAL_ERROR, message, cause);
    }

    public static ActionException remoteException(String message, Throwable cause) {
        return new ActionException(ErrorCode.REMOTE_ERROR, message, cause);
    }
}
