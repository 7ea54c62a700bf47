package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.HostDriver;
import io.embrace.android.gradle.swazzler.ExampleApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The smart-swazzling rules over two builds of the example app (Transform API): the first saves
 * them, the next build of the same project folder uses them, and cleaning deletes them, also for
 * the instrumentation that follows it in the same build.
 */
class SwazzlingRulesTasksTest {

    private static final String RULES = "embrace-swazzling-rules.json";
    /** Okio has no hooked class, so the rules mark it whole. */
    private static final String OKIO = "com.squareup.okio:okio:1.17.2";

    @TempDir
    Path work;

    @Test
    void rulesSavedByOneBuildSkipWholeJarsInTheNextUntilCleaned() throws Exception {
        // This is the unchanged okio jar from the Maven cache, the reference for byte comparisons.
        Path okio = ExampleApp.mavenJar("com/squareup/okio/okio/1.17.2/okio-1.17.2.jar");
        Project first = ExampleApp.build(work.resolve("first"), ExampleApp.DIR, Map.of());
        HostDriver.Instrumented firstOut = HostDriver.instrument(first, "release");
        // The rules are generated after instrumentation, from what it swazzled.
        HostDriver.runTask(first, "generateEmbraceSwazzlingRulesForRelease");
        JsonObject rules = JsonParser.parseString(Files.readString(first.file(RULES).toPath())).getAsJsonObject();
        assertEquals("[\"*\"]", rules.getAsJsonObject("r").get(OKIO).toString());
        byte[] okioJar = Files.readAllBytes(okio);
        // Without rules even okio is rewritten, so byte equality below can only come from the
        // skip.
        assertFalse(Arrays.equals(okioJar, Files.readAllBytes(firstOut.outputs.get(OKIO).toPath())), "re-jarred without rules");

        // The next build of the same project folder: its files, the rules file among them, not its build/.
        Project next = ExampleApp.build(work.resolve("next"), first.getProjectDir(), Map.of());
        HostDriver.Instrumented nextOut = HostDriver.instrument(next, "release");
        // The output is byte for byte the input jar, because the rules skipped it whole.
        assertArrayEquals(okioJar, Files.readAllBytes(nextOut.outputs.get(OKIO).toPath()));
        // Skipping okio must leave the hook calls unchanged.
        assertEquals(HostDriver.hookCalls(firstOut), HostDriver.hookCalls(nextOut));

        File nextRules = next.file(RULES);
        // The rules file came over with the project folder.
        assertTrue(nextRules.exists());
        HostDriver.runTask(next, "cleanEmbraceProjectForRelease");
        assertFalse(nextRules.exists());

        // Cleaning before the instrumentation of the same build: the rules it deleted skip nothing there.
        Project cleaned = ExampleApp.build(work.resolve("cleaned"), first.getProjectDir(), Map.of());
        // Cleaning runs before instrumentation here, so the rules must already be gone when it
        // reads them.
        HostDriver.runTask(cleaned, "cleanEmbraceProjectForRelease");
        HostDriver.Instrumented cleanedOut = HostDriver.instrument(cleaned, "release");
        assertFalse(Arrays.equals(okioJar, Files.readAllBytes(cleanedOut.outputs.get(OKIO).toPath())), "skipped by deleted rules");
    }
}
