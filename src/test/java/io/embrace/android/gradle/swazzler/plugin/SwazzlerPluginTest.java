package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import host.HostDriver;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerPluginTest {

    @Test
    void applyingThePluginRegistersTheVariantTasks(@TempDir Path work) throws Exception {
        Project project;
        System.setProperty("host.work", work.toString());
        try {
            project = HostDriver.createProject(new File("example/app"), Map.of());
        } finally {
            System.clearProperty("host.work");
        }
        assertNotNull(project.getTasks().findByName("injectEmbraceResourcesDebug"));
        assertNotNull(project.getTasks().findByName("injectEmbraceResourcesRelease"));
    }
}
