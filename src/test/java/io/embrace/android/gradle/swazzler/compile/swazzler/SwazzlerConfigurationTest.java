/*
 * Builds the plugin context for the example app with a swazzler block appended, optionally with a
 * swazzler-config.json file. The tests check that variant and class skipping come from the block.
 * They also check that the JSON file overrides the block's boolean flags but not its
 * disabled-variant list.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.ExampleApp;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostDriver;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerConfigurationTest {

    /** The example's block sets classSkipList ['.*Skipped.*'] and disabledSwazzlingVariants ['debug']. */
    @Test
    void readsTheSwazzlerBlock(@TempDir Path dir) throws Exception {
        // Null means that no JSON file is written, so every setting comes from the build script.
        SwazzlerConfiguration config = configuration(dir, null);
        assertTrue(config.isSwazzlingDisabledForVariant("debug"));
        assertFalse(config.isSwazzlingDisabledForVariant("release"));
        assertTrue(config.shouldSkipSwazzlingClass("com.example.app.SkippedClickListener"));
        assertFalse(config.shouldSkipSwazzlingClass("com.example.app.MainClickListener"));
        // This comes from the block appended in configuration(), not from the example's own block.
        assertTrue(config.isForceVolleyWrapperInjection());
    }

    @Test
    void theDeprecatedJsonFileWinsForTheFlags(@TempDir Path dir) throws Exception {
        // The JSON sets the Volley flag to false against the block's true and turns on file-name
        // encoding.
        SwazzlerConfiguration config = configuration(dir,
                "{\"force_volley_wrapper_injection\": false, \"encode_extracted_file_names\": true}");
        assertFalse(config.isForceVolleyWrapperInjection());
        assertTrue(config.shouldEncodeFileNames());
        // The disabled-variant list still comes from the block, since the JSON file does not name
        // it.
        assertTrue(config.isSwazzlingDisabledForVariant("debug"));
    }

    /**
     * The configuration the plugin built for the example app whose swazzler block also forces the
     * Volley wrapper, with src/main/swazzler-config.json when json is given.
     */
    private static SwazzlerConfiguration configuration(Path dir, String json) throws Exception {
        // The appended block sets forceVolleyWrapperInjection in addition to the example's
        // existing swazzler block.
        String buildGradle = Files.readString(Path.of("example/app/build.gradle"))
                + "\nswazzler { forceVolleyWrapperInjection = true }\n";
        // withFiles takes path and content pairs after the build script, so the JSON is placed in
        // src/main only when it is given.
        Project project = json == null ? ExampleApp.withFiles(dir, "build.gradle", buildGradle)
                : ExampleApp.withFiles(dir, "build.gradle", buildGradle, "src/main/swazzler-config.json", json);
        // The configuration is read from the context the plugin built while the project was
        // evaluated.
        return HostDriver.pluginContext(project).getSwazzlerConfiguration();
    }

}
