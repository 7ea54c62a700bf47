/*
 * Checks how the API token environment variable combines with per-variant config files. The debug
 * variant reads a main config that has an app id but no token, so it takes the token from the
 * environment. The release variant keeps the token from its own file. The class runs only when the
 * variable is non-empty.
 */
package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.ExampleApp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** Runs in its own surefire execution (pom.xml), which sets EMBRACE_API_TOKEN. */
@EnabledIfEnvironmentVariable(named = EmbraceVariantsConfig.EMBRACE_API_TOKEN_ENV_KEY, matches = ".+")
class EmbraceVariantsConfigEnvTest {

    @Test
    void theEnvironmentTokenFillsInOnlyWhereTheFileHasNone(@TempDir Path dir) throws Exception {
        // The main config is replaced with one that has an app id but no api_token, so debug has
        // no token of its own.
        Project project = ExampleApp.withFiles(dir, EmbraceVariantsConfigTest.MAIN_CONFIG, "{\"app_id\": \"mAin1\"}");
        assertEquals(System.getenv(EmbraceVariantsConfig.EMBRACE_API_TOKEN_ENV_KEY),
                EmbraceVariantsConfigTest.config(project, "debug").getApiToken());
        // Release reads its variant-folder file, whose token beats the environment value.
        assertEquals("22222222222222222222222222222222", EmbraceVariantsConfigTest.config(project, "release").getApiToken());
    }
}
