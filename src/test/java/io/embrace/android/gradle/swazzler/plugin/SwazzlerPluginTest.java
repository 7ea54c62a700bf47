/*
 * Checks that building the example app with no extra properties registers the resource-injection
 * task for both the debug and release variants.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;


import io.embrace.android.gradle.swazzler.ExampleApp;

import java.nio.file.Path;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerPluginTest {

    @Test
    void applyingThePluginRegistersTheVariantTasks(@TempDir Path work) throws Exception {
        // An empty property map leaves each flag at its default.
        Project project = ExampleApp.build(work, ExampleApp.DIR, Map.of());
        assertNotNull(project.getTasks().findByName("injectEmbraceResourcesDebug"));
        assertNotNull(project.getTasks().findByName("injectEmbraceResourcesRelease"));
    }
}
