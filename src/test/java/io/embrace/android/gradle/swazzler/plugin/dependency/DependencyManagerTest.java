package io.embrace.android.gradle.swazzler.plugin.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.HostDriver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DependencyManagerTest {

    /**
     * The example app's build.gradle with other dependencies, then releaseRuntimeClasspath resolved
     * as Gradle does: the Embrace artifacts added to implementation (name and version suffix).
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "com.squareup.okhttp3:okhttp:3.14.9, com.android.volley:volley:1.2.1 | | okhttp3 sdk sdk-javadoc sdk-sources volley",
        "com.squareup.okhttp3:okhttp:3.2.0 | | sdk sdk-javadoc sdk-sources",
        "com.squareup.retrofit2:retrofit:2.9.0 | | okhttp3 sdk sdk-javadoc sdk-sources",
        "com.facebook.react:react-native:0.64.0 | | okhttp3 sdk sdk-javadoc sdk-sources",
        "com.squareup.okhttp3:okhttp:3.14.9, com.android.volley:volley:1.2.1 | disableDependencyInjection = true | ''"})
    void resolvingTheRuntimeClasspathAddsTheSdkArtifacts(String dependencies, String swazzler, String added,
                                                         @TempDir Path dir) throws Exception {
        String buildGradle = Files.readString(Path.of("example/app/build.gradle"))
                .replaceAll("(?s)dependencies \\{.*?\n}", "dependencies { implementation '"
                        + dependencies.replace(", ", "'; implementation '") + "' }")
                + (swazzler == null ? "" : "\nswazzler { " + swazzler + " }\n");
        Project project = project(dir, "build.gradle", buildGradle);
        List<String> before = HostDriver.implementationDependencies(project);
        HostDriver.resolveRuntimeClasspath(project, "release");
        List<String> after = HostDriver.implementationDependencies(project);
        after.removeAll(before);

        assertEquals(added, after.stream().map(d -> d.replace("io.embrace:embrace-android-", "").replaceAll(":[0-9.]*", ""))
                .sorted().collect(Collectors.joining(" ")));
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
