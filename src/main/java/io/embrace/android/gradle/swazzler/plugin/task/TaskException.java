package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Thrown when a plugin task cannot be registered, configured or run.
 */
public class TaskException extends SwazzlerException {

    public TaskException(String message) {
        super(message);
    }

    /**
     * Keeping the cause lets the build failure show the underlying error, such as an IOException.
     */
    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
