/*
 * Checks the AGP version gate and the Gradle properties that choose the ASM path and the
 * instrumentation scope. Each check uses a fresh project from ProjectBuilder with one extra
 * property set. The ASM flag counts only as the exact string "true". The scope property is parsed
 * ignoring case, blank means none, and an unknown value is an error.
 */
package io.embrace.android.gradle.swazzler.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.api.instrumentation.InstrumentationScope;
import io.embrace.android.gradle.swazzler.plugin.ProjectPropertiesKt;
import io.embrace.android.gradle.swazzler.util.AgpVersion;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.util.VersionNumber;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AGP version gates and the Gradle properties they read, on the AGP 7.0.4 this build runs.
 */
class AsmCompatibilityHelperTest {

    @TempDir
    File dir;

    /**
     * Numbers the projects so that each call gets a directory of its own under the shared temp
     * folder.
     */
    private int projects;

    private Project project(String property, String value) {
        File projectDir = new File(dir, "p" + projects++);
        Project project = ProjectBuilder.builder().withProjectDir(projectDir)
                .withGradleUserHomeDir(new File(projectDir, "home")).build();
        // Extra properties accept null, which lets one test treat an unset-looking value as a case
        // of its own.
        project.getExtensions().getExtraProperties().set(property, value);
        return project;
    }

    @Test
    void asmIsUsedBelowAgp8OnlyWithTheExactTrueFlag() {
        // isAtLeast is inclusive and compares against the AGP read at run time (7.0.4).
        assertTrue(AgpVersion.isAtLeast(new AgpVersion(VersionNumber.parse("7.0.4"))));
        assertFalse(AgpVersion.isAtLeast(new AgpVersion(VersionNumber.parse("7.0.5"))));

        String flag = "embrace.useAsmTransformApi";
        assertTrue(AsmCompatibilityHelper.INSTANCE.shouldUseASM(project(flag, "true")));
        // The comparison is case-sensitive: "TRUE" leaves the ASM path off, and so does null.
        assertFalse(AsmCompatibilityHelper.INSTANCE.shouldUseASM(project(flag, "TRUE")));
        assertFalse(AsmCompatibilityHelper.INSTANCE.shouldUseASM(project(flag, null)));
    }

    @Test
    void instrumentationScopeIsParsedIgnoringCase() {
        String scope = "embrace.instrumentationScope";
        // A blank value yields null, meaning that no scope is chosen.
        assertNull(ProjectPropertiesKt.getInstrumentationScope(project(scope, " ")));
        // Lower-case "project" maps to InstrumentationScope.PROJECT, so the parse ignores case.
        assertEquals(InstrumentationScope.PROJECT, ProjectPropertiesKt.getInstrumentationScope(project(scope, "project")));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> ProjectPropertiesKt.getInstrumentationScope(project(scope, "everything")));
        // The error names the property, so a user can see which setting to correct.
        assertTrue(e.getMessage().contains(scope), e.getMessage());
    }
}
