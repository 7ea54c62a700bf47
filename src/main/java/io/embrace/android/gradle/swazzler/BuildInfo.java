package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.ApplicationVariant;

import java.util.UUID;

/**
 * Information about the build of one variant: a fresh random 32-hex build id per variant and build.
 */
public class BuildInfo {

    private final ApplicationVariant variant;
    private final String buildId;

    public BuildInfo(ApplicationVariant variant) {
        this.variant = variant;
        // Dropping the four dashes from the 36-character UUID leaves 32 hex digits, upper-cased;
        // each new BuildInfo gets a fresh id.
        this.buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public ApplicationVariant getVariant() {
        return variant;
    }

    public String getBuildId() {
        return buildId;
    }
}
