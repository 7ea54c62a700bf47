/*
 * Checks how each variant's config is resolved from the example app's files. A variant-folder file
 * beats src/main, and an empty main file falls back to the build script's extension block. A
 * config that lacks the app id or the token, or holds malformed JSON, fails with a TaskException
 * whose message has a fixed prefix. The config helper is shared with the environment-token test.
 */
package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.ExampleApp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostDriver;

import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;

import java.nio.file.Path;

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
        // Without overrides, release has its own variant-folder config while debug only has
        // src/main's.
        Project project = ExampleApp.withFiles(dir);
        assertEquals("rElz2", config(project, "release").getAppId());
        assertEquals("mAin1", config(project, "debug").getAppId());
    }

    @Test
    void withoutAFileTheEmbraceBlockIsUsed(@TempDir Path dir) throws Exception {
        // Gives src/main's config empty content, so debug takes the app id and token set in
        // build.gradle.
        Project project = ExampleApp.withFiles(dir, MAIN_CONFIG, "");
        VariantConfiguration debug = config(project, "debug");
        assertEquals("gradl", debug.getAppId());
        assertEquals("0123456789abcdef0123456789abcdef", debug.getApiToken());
    }

    /**
     * The rows cover a file with no app_id, a file with no api_token, and truncated JSON, each
     * paired with a fragment expected in the message.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{\"api_token\": \"11111111111111111111111111111111\"} | app_id in",
        "{\"app_id\": \"mAin1\"}                               | api_token in",
        "{\"app_id\":                                          | contains invalid JSON"})
    void aBadConfigFileFailsTheBuild(String json, String message, @TempDir Path dir) {
        // throwableOfType searches the whole cause chain, so the TaskException is found even when
        // the exception thrown by withFiles wraps it.
        Throwable e = ExceptionUtils.throwableOfType(
                assertThrows(Exception.class, () -> ExampleApp.withFiles(dir, MAIN_CONFIG, json)), TaskException.class);
        assertNotNull(e, "no TaskException");
        assertTrue(e.getMessage().startsWith("An error occurred while loading the Embrace configuration: "), e.getMessage());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    /**
     * Matches the variant name exactly. get() throws NoSuchElementException when the project has
     * no such variant.
     */
    static VariantConfiguration config(Project project, String variant) throws ReflectiveOperationException {
        return HostDriver.pluginContext(project).getEmbraceVariantsConfig().getConfigurationByVariant(
                HostDriver.variants(project).stream().filter(v -> v.getName().equals(variant)).findFirst().get());
    }

}
