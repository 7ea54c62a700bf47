package io.embrace.android.gradle.swazzler;

/**
 * Unchecked exception thrown by the Swazzler plugin when one of its steps fails.
 */
public class SwazzlerException extends RuntimeException {

    /**
     * Extends RuntimeException, so callers need not declare it. Every constructor passes straight
     * to the superclass.
     */
    public SwazzlerException() {
        super();
    }

    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public SwazzlerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public SwazzlerException(Throwable cause) {
        super(cause);
    }
}
