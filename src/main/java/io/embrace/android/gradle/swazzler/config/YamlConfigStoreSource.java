/*
 * Parses a YAML string with SnakeYAML into a map of normalized values. Integers become Long and
 * floating-point numbers become Double; nested maps and lists are copied recursively, while
 * strings, booleans and null are kept as they are. An empty document yields an empty config, and a
 * non-map root or a parse error raises ConfigStoreException.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

@Deprecated
public class YamlConfigStoreSource implements IConfigStoreSource {
    final Map<String, Object> config = new HashMap<>();

    public YamlConfigStoreSource (String yaml) throws ConfigStoreException {
        if (yaml == null) {
            throw new IllegalArgumentException ("YAML string is null");
        }

        Object rootObj;
        try {
            rootObj = new Yaml().load(yaml);
        } catch (YAMLException e) {
            throw new ConfigStoreException("Encountered error while parsing YAML", e);
        }

        // Skip entirely if root object is null
        if (rootObj != null) {
            // Ensure root object is a map
            if (!(rootObj instanceof Map<?, ?>)) {
                throw new ConfigStoreException("Provided YAML string is not a root-level map");
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>)rootObj;

            // Recurse and normalize values, which will be stored in the config object
            for (Object key : root.keySet()) {
                config.put((String)key, normalizeValue(root.get(key)));
            }
        }
    }

    @Override
    public Map<String, Object> getConfig() {
        // Returns the internal map itself, so changes made by a caller are visible to later calls.
        return this.config;
    }

    /**
     * Example: 3 becomes Long 3 and 1.5 becomes Double 1.5, so consumers need to handle only these
     * two numeric types; any type not listed here throws IllegalArgumentException.
     */
    static Object normalizeValue(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return new Long(((Number)value).longValue());
        } else if (value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Float || value instanceof Double) {
            return new Double(((Number)value).doubleValue());
        } else if (value instanceof Map<?,?>) {
            Map<String, Object> object = new HashMap<String, Object>();
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)value;
            for (Object key : map.keySet()) {
                object.put((String)key, normalizeValue(map.get(key)));
            }
            return object;
        } else if (value instanceof List) {
            List<Object> array = new ArrayList<>();
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>)value;
            for (Object element : list) {
                array.add(normalizeValue(element));
            }
            return array;
        } else if (value == null) {
            return null;
        } else {
            throw new IllegalArgumentException("Could not parse value: " + value.toString());
        }
    }
}
