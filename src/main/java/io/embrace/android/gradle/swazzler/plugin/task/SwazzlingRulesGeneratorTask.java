package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

/**
 * Saves the smart-swazzling rules collected during this build's Swazzle transform.
 */
public class SwazzlingRulesGeneratorTask extends GradleTask<ApplicationVariant, AppExtension> {

    @Override
    public void onRun() {
        // Saves what the SmartSwazzlingManager collected, so this only makes sense after the
        // Swazzle transform has run in the same build.
        context.getSmartSwazzlingManager().saveSwazzlingRules();
    }
}
