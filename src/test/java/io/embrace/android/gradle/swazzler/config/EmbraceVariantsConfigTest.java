package io.embrace.android.gradle.swazzler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostDriver;

import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class EmbraceVariantsConfigTest {

    static final String MAIN_CONFIG = "src/main/embrace-config.json";

    @Test
    void theVariantFolderBeatsSrcMain(@TempDir Path dir) throws Exception {
        Project project = project(dir);
        assertEquals("rElz2", config(project, "release").getAppId());
        assertEquals("mAin1", config(project, "debug").getAppId());
    }

    @Test
    void withoutAFileTheEmbraceBlockIsUsed(@TempDir Path dir) throws Exception {
        Project project = project(dir, MAIN_CONFIG, "");
        VariantConfiguration debug = config(project, "debug");
        assertEquals("gradl", debug.getAppId());
        assertEquals("0123456789abcdef0123456789abcdef", debug.getApiToken());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{\"api_token\": \"11111111111111111111111111111111\"} | app_id in",
        "{\"app_id\": \"mAin1\"}                               | api_token in",
        "{\"app_id\":                                          | contains invalid JSON"})
    void aBadConfigFileFailsTheBuild(String json, String message, @TempDir Path dir) {
        Throwable e = ExceptionUtils.throwableOfType(
                assertThrows(Exception.class, () -> project(dir, MAIN_CONFIG, json)), TaskException.class);
        assertNotNull(e, "no TaskException");
        assertTrue(e.getMessage().startsWith("An error occurred while loading the Embrace configuration: "), e.getMessage());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    static VariantConfiguration config(Project project, String variant) throws ReflectiveOperationException {
        return HostDriver.pluginContext(project).getEmbraceVariantsConfig().getConfigurationByVariant(
                HostDriver.variants(project).stream().filter(v -> v.getName().equals(variant)).findFirst().get());
    }

    /**
     * Evaluates a copy of example/app with the given files (path, content; deleted when the content
     * is empty) written, the host's work folder in dir.
     */
    static Project project(Path dir, String... files) throws IOException {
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
