package io.embrace.android.gradle.swazzler.plugin.dependency;

/**
 * Thrown when the SDK dependencies cannot be set up.
 */
public class DependencyException extends Exception {

    /**
     * This is the only constructor, so the underlying failure is always kept as the cause.
     */
    public DependencyException(String message, Throwable cause) {
        super(message, cause);
    }
}
