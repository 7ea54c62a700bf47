package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Defines the {@code Exception} class to be used to notify any exceptions that occur while building or using a
 * {@link SwazzleManifest} instance.
 */
@Deprecated
public class SwazzleManifestException extends SwazzlerException {

    // region CONSTRUCTORS

    /**
     * Initializes an {@code Exception} instance.
     */
    public SwazzleManifestException() {
        super();
    }

    /**
     * Initializes an {@code Exception} instance with the given message String.
     *
     * @param exceptionMessage the String describing the exception
     */
    public SwazzleManifestException(String exceptionMessage) {
        super(exceptionMessage);
    }

    /**
     * Initializes an {@code Exception} instance with the given message String describing the exception
     * and the given {@code Throwable} instance that caused the exception.
     *
     * @param exceptionMessage the String describing the exception
     * @param exceptionCause the {@code Throwable} instance that caused the exception
     */
    public SwazzleManifestException(String exceptionMessage, Throwable exceptionCause) {
        super(exceptionMessage, exceptionCause);
    }

    /**
     * Initializes an {@code Exception} instance with the given message String describing the exception,
     * the given {@code Throwable} instance that caused the exception, whether suppression is enabled or not,
     * and whether stack trace writeability should be enabled or not.
     *
     * @param exceptionMessage the String describing the exception
     * @param exceptionCause the {@code Throwable} instance that caused the exception
     * @param suppressExceptionMessage flag indicating whether or not suppression is enabled
     * @param enableStackTrace flag indicating whether or not stack trace writeability should be enabled
     */
    public SwazzleManifestException(String exceptionMessage, Throwable exceptionCause,
            boolean suppressExceptionMessage, boolean enableStackTrace) {
        super(exceptionMessage, exceptionCause, suppressExceptionMessage, enableStackTrace);
    }

    /**
     * Initializes an {@code Exception} instance with the given {@code Throwable} instance
     * that caused the exception.
     *
     * @param exceptionCause the {@code Throwable} instance that caused the exception
     */
    public SwazzleManifestException(Throwable exceptionCause) {
        super(exceptionCause);
    }

    // endregion

}
