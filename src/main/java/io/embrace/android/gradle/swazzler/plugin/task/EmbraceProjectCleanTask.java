package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage;

/**
 * Deletes the smart-swazzling rules file of the project, without loading it, so the build's
 * SmartSwazzlingManager is created after the delete and finds no rules.
 */
public class EmbraceProjectCleanTask extends GradleTask<ApplicationVariant, AppExtension> {

    private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

    @Override
    public void onRun() {
        SwazzlerRulesFileStorage storage = new SwazzlerRulesFileStorage(context.getProject());
        // The logger is set before the delete, so output from the storage goes through this task's
        // logger.
        storage.withLogger(logger);
        storage.deleteSwazzlingRulesFile();
    }
}
