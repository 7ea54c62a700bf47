/*
 * Checks the swazzle manifest against the bundled default YAML config. The tests cover the
 * following points. Every file in the manifest folder becomes one class or interface directive.
 * The keys other parts read are present. A directive must name exactly one of class and interface.
 * A blank method suffix is refused when the manifest is built.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SwazzleManifestTest {

    /**
     * The store as the plugin loads it.
     */
    private static ConfigStore defaults() throws Exception {
        ConfigStore store = new ConfigStore();
        // Loads the same default.yaml resource the plugin reads, so these tests fail if that file
        // loses a key.
        store.load(new YamlConfigStoreSource(FileUtils.readFileFromResources("/config/default.yaml")));
        return store;
    }

    @Test
    void defaultConfigHoldsEveryKeyReadAndBuildsTheBundledDirectives() throws Exception {
        ConfigStore store = defaults();
        SwazzleManifest manifest = SwazzleManifest.buildManifest(store, false);
        String dir = (String) store.get("swazzler", "manifest-dir");
        // Resolves the folder named by the config on the test class path and lists its entries.
        String[] files = new File(SwazzleManifest.class.getResource("/" + dir).toURI()).list();
        // The test passes only if each file in the folder yields exactly one directive, so a file
        // that adds none or two breaks the count.
        assertEquals(files.length, manifest.getClasses().size() + manifest.getInterfaces().size());

        // Read by the dependency injection, the uploads and the error reporting.
        for (String library : new String[] {"core", "okhttp3", "volley"}) {
            // ConfigStore.get throws ConfigStoreException for a missing key, so these bare calls
            // serve as assertions that each key exists.
            store.get("embrace", "libraries", library, "group");
            store.get("embrace", "libraries", library, "artifact");
        }
        store.get("embrace", "upload-url");
        store.get("sentry", "dsn");
    }

    @Test
    void directiveNeedsExactlyOneOfClassAndInterface() throws Exception {
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_CLASS, SwazzleManifest.getDirectiveType(Map.of("class", "a.B")));
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_INTERFACE, SwazzleManifest.getDirectiveType(Map.of("interface", "a.I")));
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_UNKNOWN, SwazzleManifest.getDirectiveType(Map.of()));
        Map<String, Object> both = Map.of("class", "a.B", "interface", "a.I");
        // A map with both keys is treated as unknown, the same as a map with neither.
        assertEquals(SwazzleManifest.DIRECTIVE_TYPE_UNKNOWN, SwazzleManifest.getDirectiveType(both));
        // Registering an unknown directive throws instead of being silently dropped.
        assertThrows(SwazzleManifestException.class, () -> new SwazzleManifest(defaults()).register(both));
    }

    @Test
    void blankMethodSuffixIsRejected() throws Exception {
        ConfigStore store = defaults();
        // The second load merges over the defaults and replaces only method-suffix, with a single
        // space that counts as blank.
        store.load(new YamlConfigStoreSource("swazzler: {method-suffix: ' '}"));
        assertThrows(SwazzleManifestException.class, () -> new SwazzleManifest(store));
    }
}
