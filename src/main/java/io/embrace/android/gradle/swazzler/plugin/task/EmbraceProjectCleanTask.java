package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

/**
 * Deletes the smart-swazzling rules file of the project.
 */
public class EmbraceProjectCleanTask extends GradleTask<ApplicationVariant, AppExtension> {

    @Override
    public void onRun() {
        context.getSmartSwazzlingManager().deleteSwazzlingRulesFile();
    }
}
