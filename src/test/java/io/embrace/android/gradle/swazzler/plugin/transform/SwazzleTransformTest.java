/*
 * Builds the example app twice, once as it is and once from a copy whose build script puts Volley
 * on the jar skip list and turns on encoded extracted file names. It runs the registered transform
 * for release and debug once in @BeforeAll, and each test then inspects those shared
 * HostDriver.Instrumented results. Hook order is checked by calling the hooked methods and
 * comparing the printed calls with ExampleApp.HOOKED_FIRST. Skipped classes, variants and jars are
 * checked against their inputs.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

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
import java.util.TreeMap;

import org.gradle.api.Project;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy path: the Swazzle transform the plugin registered with AGP, run over the example
 * app's classes and its dependency jars, as the app is and with a jar skip list and encoded file
 * names.
 */
class SwazzleTransformTest {

    /**
     * Maven coordinates used as keys into Instrumented.outputs to find each dependency's
     * transformed jar.
     */
    private static final String OKHTTP = "com.squareup.okhttp3:okhttp:3.14.9";
    private static final String VOLLEY = "com.android.volley:volley:1.2.1";

    @TempDir
    static Path work;

    private static Project project;
    private static HostDriver.Instrumented release;
    private static HostDriver.Instrumented debug;
    /** Built with Volley on the jar skip list and encoded extracted file names. */
    private static Project skipping;
    private static HostDriver.Instrumented skipped;

    @BeforeAll
    static void instrument() throws Exception {
        project = ExampleApp.build(work.resolve("plain"), ExampleApp.DIR, Map.of());
        release = HostDriver.instrument(project, "release");
        debug = HostDriver.instrument(project, "debug");
        File app = ExampleApp.copy(work.resolve("app"),
                "swazzler {\n    jarSkipList = ['volley']\n    encodeExtractedFileNames = true\n}");
        skipping = ExampleApp.build(work.resolve("skipping"), app, Map.of());
        skipped = HostDriver.instrument(skipping, "release");
    }

    @Test
    void eachHookRunsBeforeTheBodyOfItsMethod() throws Throwable {
        // The mode string confirms that the Transform API path produced these outputs.
        assertTrue(release.mode.startsWith("Transform API"), release.mode);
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

    @Test
    void aJarOnTheJarSkipListComesOutUnchanged() throws Exception {
        // The input jar comes from the deps folder beside the project directory. A byte-for-byte
        // match means the transform copied it untouched.
        File input = new File(skipping.getProjectDir().getParentFile(), "deps/volley-1.2.1.jar");
        assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(skipped.outputs.get(VOLLEY).toPath()));
    }

    @Test
    void encodedExtractedFileNamesGiveTheSameJarEntriesAndHooks() throws Throwable {
        File input = ExampleApp.mavenJar("com/squareup/okhttp3/okhttp/3.14.9/okhttp-3.14.9.jar").toFile();
        // Encoded names must not change the set of entry names in the output jar.
        assertEquals(ExampleApp.entries(input).keySet(), ExampleApp.entries(skipped.outputs.get(OKHTTP)).keySet());
        Map<String, List<String>> expected = new TreeMap<>(ExampleApp.HOOKED_FIRST);
        // Volley is skipped in this build, so here performRequest ends in NoClassDefFoundError;
        // every other hooked method must match the unskipped result.
        expected.put("performRequest", List.of("threw java.lang.NoClassDefFoundError"));
        assertEquals(expected, ExampleApp.callHookedMethods(skipped));
    }
}
