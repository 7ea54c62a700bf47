package io.embrace.android.gradle.swazzler.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostDriver;
import io.embrace.android.gradle.swazzler.ExampleApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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

    private static final String SKIPPED = "com/example/app/SkippedClickListener.class";

    @TempDir
    static Path work;

    private static Project project;
    private static HostDriver.Instrumented release;
    private static HostDriver.Instrumented debug;

    @BeforeAll
    static void instrument() throws Exception {
        project = ExampleApp.build(work, ExampleApp.DIR, Map.of("embrace.useAsmTransformApi", "true"));
        release = HostDriver.instrument(project, "release");
        debug = HostDriver.instrument(project, "debug");
    }

    @Test
    void eachHookRunsBeforeTheBodyOfItsMethod() throws Throwable {
        assertTrue(release.mode.startsWith("ASM API"), release.mode);
        assertEquals(ExampleApp.HOOKED_FIRST, ExampleApp.callHookedMethods(release));
    }

    @Test
    void aClassOnTheClassSkipListIsLeftUnchanged() throws Exception {
        assertArrayEquals(Files.readAllBytes(project.file("build/intermediates/javac/release/classes/" + SKIPPED).toPath()),
                Files.readAllBytes(new File(release.outputs.get("classes"), SKIPPED).toPath()));
    }

    @Test
    void aVariantWithSwazzlingOffIsLeftUnchanged() throws Exception {
        assertEquals(ExampleApp.entries(project.file("build/intermediates/javac/debug/classes")),
                ExampleApp.entries(debug.outputs.get("classes")));
        for (List<String> calls : HostDriver.hookCalls(debug).values()) {
            assertEquals(List.of(), calls);
        }
    }
}
