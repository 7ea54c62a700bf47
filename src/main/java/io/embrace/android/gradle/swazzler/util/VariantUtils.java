/*
 * Helpers that read per-variant settings from the plugin's extensions. getDisabledVariants matches
 * each variant of the Android app extension against the configured disabled names and ignores
 * case. It returns the matched names in lower case, so callers should compare in lower case too.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Project;

/**
 * Variant helpers.
 */
public final class VariantUtils {

    private VariantUtils() {
    }

    /**
     * The value comes from the extension's app id property alone, so every variant gets the same
     * result, or null when the property is unset.
     */
    public static String getAppIdForVariant(EmbraceExtension extension, ApplicationVariant variant) {
        return extension.getAppId().getOrNull();
    }

    /**
     * @return the lower-cased names of the app's variants whose swazzling the extension turns off.
     */
    public static Set<String> getDisabledVariants(Project project, SwazzlerExtension extension, Logger logger) {
        Set<String> disabled = new HashSet<>();
        // When the property is unset, the empty default disables no variant.
        Set<String> names = extension.getDisabledSwazzlingVariants().getOrElse(new HashSet<>());
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        for (ApplicationVariant variant : android.getApplicationVariants()) {
            // Both sides are lower-cased, so a configured "Debug" matches the variant "debug" and
            // "debug" is added.
            String name = variant.getName().toLowerCase();
            for (String disabledName : names) {
                if (disabledName.toLowerCase().equals(name)) {
                    logger.info("Swazzling is disabled for variant " + variant.getName());
                    // Adding to a set means the same name listed twice, in any case, is stored
                    // once.
                    disabled.add(name);
                }
            }
        }
        return disabled;
    }
}
