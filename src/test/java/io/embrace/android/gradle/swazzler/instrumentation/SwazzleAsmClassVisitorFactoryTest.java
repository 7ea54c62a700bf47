/*
 * The shared setup builds the example app once with the ASM flag on and instruments release and
 * debug. Each test then reads those shared results.
 */
package io.embrace.android.gradle.swazzler.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostDriver;
import io.embrace.android.gradle.swazzler.ExampleApp;

import java.nio.file.Path;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ASM path: the factories the plugin registered with AGP, run by AGP's own instrumentation
 * manager over the example app's classes and its dependency jars (release on, debug switched off).
 */
class SwazzleAsmClassVisitorFactoryTest {


    @TempDir
    static Path work;

    private static Project project;
    private static HostDriver.Instrumented release;
    private static HostDriver.Instrumented debug;

    @BeforeAll
    static void instrument() throws Exception {
        // Setting this property to exactly "true" selects the ASM path.
        project = ExampleApp.build(work, ExampleApp.DIR, Map.of("embrace.useAsmTransformApi", "true"));
        release = HostDriver.instrument(project, "release");
        debug = HostDriver.instrument(project, "debug");
    }

    @Test
    void eachHookRunsBeforeTheBodyOfItsMethod() throws Throwable {
        // Checks the mode reported by the instrumentation, so the other tests cannot pass through
        // a different path.
        assertTrue(release.mode.startsWith("ASM API"), release.mode);
        // The hooked methods report their calls in order, and the hook of each must appear before
        // that method's own body.
        assertEquals(ExampleApp.HOOKED_FIRST, ExampleApp.callHookedMethods(release));
    }

    @Test
    void aClassOnTheClassSkipListIsLeftUnchanged() throws Exception {
        ExampleApp.assertSkippedClassUnchanged(project, release);
    }

    @Test
    void aVariantWithSwazzlingOffIsLeftUnchanged() throws Exception {
        ExampleApp.assertDebugUnchanged(project, debug);
    }
}
