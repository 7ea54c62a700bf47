package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostDriver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerConfigurationTest {

    /** The example's block sets classSkipList ['.*Skipped.*'] and disabledSwazzlingVariants ['debug']. */
    @Test
    void readsTheSwazzlerBlock(@TempDir Path dir) throws Exception {
        SwazzlerConfiguration config = configuration(dir, null);
        assertTrue(config.isSwazzlingDisabledForVariant("debug"));
        assertFalse(config.isSwazzlingDisabledForVariant("release"));
        assertTrue(config.shouldSkipSwazzlingClass("com.example.app.SkippedClickListener"));
        assertFalse(config.shouldSkipSwazzlingClass("com.example.app.MainClickListener"));
        assertTrue(config.isForceVolleyWrapperInjection());
    }

    @Test
    void theDeprecatedJsonFileWinsForTheFlags(@TempDir Path dir) throws Exception {
        SwazzlerConfiguration config = configuration(dir,
                "{\"force_volley_wrapper_injection\": false, \"encode_extracted_file_names\": true}");
        assertFalse(config.isForceVolleyWrapperInjection());
        assertTrue(config.shouldEncodeFileNames());
        assertTrue(config.isSwazzlingDisabledForVariant("debug"));
    }

    /**
     * The configuration the plugin built for the example app whose swazzler block also forces the
     * Volley wrapper, with src/main/swazzler-config.json when json is given.
     */
    private static SwazzlerConfiguration configuration(Path dir, String json) throws Exception {
        String buildGradle = Files.readString(Path.of("example/app/build.gradle"))
                + "\nswazzler { forceVolleyWrapperInjection = true }\n";
        Project project = json == null ? project(dir, "build.gradle", buildGradle)
                : project(dir, "build.gradle", buildGradle, "src/main/swazzler-config.json", json);
        return HostDriver.pluginContext(project).getSwazzlerConfiguration();
    }

    /**
     * Evaluates a copy of example/app with the given files (path, content; deleted when the content
     * is empty) written, the host's work folder in dir.
     */
    private static Project project(Path dir, String... files) throws IOException {
        Path example = Path.of("example/app");
        Path app = dir.resolve("app");
        try (Stream<Path> paths = Files.walk(example)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, app.resolve(example.relativize(path).toString()));
            }
        }
        for (int i = 0; i < files.length; i += 2) {
            if (files[i + 1].isEmpty()) {
                Files.delete(app.resolve(files[i]));
            } else {
                Files.writeString(app.resolve(files[i]), files[i + 1]);
            }
        }
        System.setProperty("host.work", dir.resolve("work").toString());
        try {
            return HostDriver.createProject(app.toFile(), Map.of());
        } finally {
            System.clearProperty("host.work");
        }
    }
}
