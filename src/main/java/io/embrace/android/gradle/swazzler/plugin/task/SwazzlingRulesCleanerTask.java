/*
 * Removes one variant's Swazzle transform output folder, intermediates/transforms/Swazzle/ plus
 * the variant's directory name. It uses Gradle's project delete, which succeeds when the folder is
 * already absent.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;

/**
 * Deletes the variant's Swazzle transform output, so the next transform is a full one.
 */
public class SwazzlingRulesCleanerTask extends GradleTask<ApplicationVariant, AppExtension> {

    private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

    @Override
    public void onRun() {
        File output = new File(getProject().getBuildDir(),
            "intermediates/transforms/Swazzle/" + variant.getDirName());
        getProject().delete(output);
        logger.info(String.format("Deleted Swazzle transform output %s.", output.getAbsolutePath()));
    }
}
