/*
 * Rewrites the example app's dependencies, resolves the release runtime classpath, and compares
 * the SDK artifacts added to the implementation configuration. Each row gives dependencies, an
 * optional swazzler block, and the expected added names. The rows show that okhttp 3.14.9 adds
 * okhttp3, and that Volley adds volley. They also show that okhttp 3.2.0 adds only sdk, and that
 * disabling dependency injection adds nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.ExampleApp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DependencyManagerTest {

    /**
     * The example app's build.gradle with other dependencies, then releaseRuntimeClasspath resolved
     * as Gradle does: the SDK artifacts added to implementation (name and classifier).
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "com.squareup.okhttp3:okhttp:3.14.9, com.android.volley:volley:1.2.1 | | okhttp3 sdk sdk:javadoc sdk:sources volley",
        "com.squareup.okhttp3:okhttp:3.2.0 | | sdk sdk:javadoc sdk:sources",
        "com.squareup.retrofit2:retrofit:2.9.0 | | okhttp3 sdk sdk:javadoc sdk:sources",
        "com.facebook.react:react-native:0.64.0 | | okhttp3 sdk sdk:javadoc sdk:sources",
        "com.squareup.okhttp3:okhttp:3.14.9, com.android.volley:volley:1.2.1 | disableDependencyInjection = true | ''"})
    void resolvingTheRuntimeClasspathAddsTheSdkArtifacts(String dependencies, String swazzler, String added,
                                                         @TempDir Path dir) throws Exception {
        // The non-greedy (?s) pattern replaces everything from "dependencies {" to the first line
        // that starts with "}". For example, "a, b" becomes "dependencies { implementation 'a';
        // implementation 'b' }".
        String buildGradle = Files.readString(Path.of("example/app/build.gradle"))
                .replaceAll("(?s)dependencies \\{.*?\n}", "dependencies { implementation '"
                        + dependencies.replace(", ", "'; implementation '") + "' }")
                + (swazzler == null ? "" : "\nswazzler { " + swazzler + " }\n");
        Project project = ExampleApp.withFiles(dir, "build.gradle", buildGradle);
        // The snapshot taken before resolution lets the difference isolate what resolving added.
        List<String> before = HostDriver.implementationDependencies(project);
        HostDriver.resolveRuntimeClasspath(project, "release");
        List<String> after = HostDriver.implementationDependencies(project);
        after.removeAll(before);

        // Strips the group prefix and every ":version" part, so an added sources artifact shows as
        // "sdk:sources". The names are sorted so that the order of addition does not matter.
        assertEquals(added, after.stream().map(d -> d.replace("io.embrace:embrace-android-", "").replaceAll(":[0-9.]+", ""))
                .sorted().collect(Collectors.joining(" ")));
    }

}
