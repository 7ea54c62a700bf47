package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

/**
 * A source of configuration values, as a map of nested maps.
 */
public interface IConfigStoreSource {

    /**
     * Nested map values are merged key by key by ConfigStore, and all other values replace earlier
     * ones.
     */
    Map<String, Object> getConfig();
}
