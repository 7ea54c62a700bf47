package io.embrace.android.gradle.swazzler.config;

/**
 * Thrown when configuration cannot be loaded or a key is missing.
 */
public class ConfigStoreException extends Exception {

    /**
     * Checked, so every caller of ConfigStore.get has to handle a missing key.
     */
    public ConfigStoreException(String message) {
        super(message);
    }

    public ConfigStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
