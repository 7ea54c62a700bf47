/*
 * Looks up Gradle tasks by name without failing on unknown names, and checks whether a
 * variant-specific task is registered.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

internal fun <Variant : ApplicationVariant> Project.isTaskRegistered(
    taskName: String,
    variant: Variant
): Boolean {
    // For example, ndkUploadTask with variant debug gives ndkUploadTaskDebug.
    val fullyQualifiedTaskName = "%s%s".format(
        taskName,
        StringUtils.capitalize(variant.name)
    )
    val taskProvider = tryGetTaskProvider(fullyQualifiedTaskName)
    return isTaskRegistered(taskProvider)
}

internal fun isTaskRegistered(taskProvider: TaskProvider<Task>?): Boolean {
    // A null provider and a provider whose isPresent is false both count as not registered.
    return taskProvider?.isPresent == true
}

fun Project.tryGetTaskProvider(taskName: String): TaskProvider<Task>? {
    return try {
        // named throws UnknownTaskException for an unknown name, and this turns it into null.
        tasks.named(taskName)
    } catch (ex: UnknownTaskException) {
        null
    }
}
