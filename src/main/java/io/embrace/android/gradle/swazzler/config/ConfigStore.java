package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the plugin configuration as nested maps; later sources override earlier ones key by key.
 */
public class ConfigStore {

    private final Map<String, Object> config = new HashMap<>();

    public void load(IConfigStoreSource source) {
        // Each load merges into what is already held, so a later source wins key by key while
        // untouched keys from earlier sources remain.
        merge(config, source.getConfig());
    }

    /**
     * Walks the nested maps along the given path, e.g. get("embrace", "version").
     *
     * @throws ConfigStoreException when a key of the path is missing.
     */
    public Object get(String... path) throws ConfigStoreException {
        Object value = config;
        for (String key : path) {
            // A key mapped to null still counts as present, so get("embrace", "version") on
            // {"embrace": {"version": null}} returns null. A path that runs through a non-map
            // value throws.
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                throw new ConfigStoreException("Missing config key: " + String.join(".", path));
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            if (existing instanceof Map && entry.getValue() instanceof Map) {
                // The existing map is copied before merging, so maps handed in by earlier sources
                // are never changed. For example, {a:1, b:2} merged with {b:3} gives {a:1, b:3}.
                Map<String, Object> merged = new HashMap<>((Map<String, Object>) existing);
                merge(merged, (Map<String, Object>) entry.getValue());
                target.put(entry.getKey(), merged);
            } else {
                // Anything other than map over map replaces the old value whole. Lists are not
                // joined, and a null from a later source overwrites an earlier value.
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
