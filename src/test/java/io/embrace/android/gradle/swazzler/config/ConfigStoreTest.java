/*
 * Checks the YAML source and the store that merges several sources. The source turns numbers into
 * Long or Double at every depth and rejects a root that is not a map. The store merges loads key
 * by key and throws for any path that cannot be followed.
 */
package io.embrace.android.gradle.swazzler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigStoreTest {

    @Test
    void yamlNumbersAreWidenedAndTheRootMustBeAMap() throws ConfigStoreException {
        // The numbers are widened inside nested maps and lists as well, e.g. 5 becomes 5L and [8]
        // becomes [8L].
        Map<String, Object> config = new YamlConfigStoreSource("i: 5\nf: 1.5\nm: {n: 7}\nl: [8]").getConfig();
        assertEquals(5L, config.get("i"));
        assertEquals(1.5d, config.get("f"));
        assertEquals(Map.of("n", 7L), config.get("m"));
        assertEquals(List.of(8L), config.get("l"));
        // A YAML list at the root is refused when the source is constructed.
        assertThrows(ConfigStoreException.class, () -> new YamlConfigStoreSource("- 1\n- 2"));
    }

    @Test
    void getWalksNestedMapsMergedAcrossLoads() throws ConfigStoreException {
        ConfigStore store = new ConfigStore();
        store.load(new YamlConfigStoreSource("a: {b: {c: x, d: y}}\ne: 1"));
        // The second load merges deeply: a.b.d is replaced with z while a.b.c keeps x.
        store.load(new YamlConfigStoreSource("a: {b: {d: z}}"));
        assertEquals("x", store.get("a", "b", "c"));
        assertEquals("z", store.get("a", "b", "d"));
        assertThrows(ConfigStoreException.class, () -> store.get("a", "b", "missing"));
        // The path cannot continue through e, because e holds a scalar rather than a map.
        assertThrows(ConfigStoreException.class, () -> store.get("e", "f"));
    }
}
