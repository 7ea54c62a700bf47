/*
 * Runs the release resource-injection task on the example app and checks its output. The task
 * writes values/embrace.xml into one of the variant's extra generated resource folders. The file
 * must hold the release app id, the build id from the plugin context, the NDK flag and the SDK
 * config as an escaped JSON string.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.gradle.api.ApplicationVariant;

import host.HostDriver;

import io.embrace.android.gradle.swazzler.ExampleApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceInjectionTaskTest {

    @Test
    void writesTheReleaseConfigIntoAResFolderOfTheVariant(@TempDir Path work) throws Exception {
        Project project = ExampleApp.build(work, ExampleApp.DIR, Map.of());
        // Running the task writes the XML that the rest of the test reads.
        HostDriver.runTask(project, "injectEmbraceResourcesRelease");

        ApplicationVariant release = HostDriver.variants(project).stream()
                .filter(v -> v.getName().equals("release")).findFirst().get();
        // The build id is read from the same plugin context that ran the task, so the two values
        // match.
        String buildId = HostDriver.pluginContext(project).getBuildInfo(release).getBuildId();
        // Only one of the generated resource folders holds the file, so the folders are filtered
        // by existence and the first match is taken.
        File values = HostDriver.component(project, "release").getVariantData().getExtraGeneratedResFolders()
                .getFiles().stream().map(dir -> new File(dir, "values/embrace.xml"))
                .filter(File::exists).findFirst().get();
        String xml = Files.readString(values.toPath());
        // The SDK config is stored with escaped quotes, so the assertion expects backslash-quote
        // sequences within the XML string.
        for (String resource : new String[] {
            "<string name=\"emb_app_id\" translatable=\"false\">rElz2</string>",
            "<string name=\"emb_build_id\" translatable=\"false\">" + buildId + "</string>",
            "<bool name=\"emb_ndk_enabled\">true</bool>",
            "<string name=\"emb_sdk_config\" translatable=\"false\">"
                    + "{\\\"networking\\\":{\\\"capture_request_content_length\\\":true}}</string>"}) {
            assertTrue(xml.contains(resource), xml);
        }
    }
}
