/*
 * Registers a per-variant task that uploads NDK symbols when the app has a Unity symbols file or
 * an external CMake or ndk-build setup. For each variant, execute first calls ndkIsEnabled. That
 * call decides and stores ndkType, and task registration, the merge-resources dependency and the
 * configure block all read that field afterwards, so detection must come first. The configure
 * block runs lazily, when Gradle realizes the task. A missing task lookup surfaces as a
 * TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask.NdkType.NATIVE
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask.NdkType.UNDEFINED
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask.NdkType.UNITY
import io.embrace.android.gradle.swazzler.plugin.task.TaskException
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.UnknownTaskException

class NdkUploadTaskRegistration<Variant : ApplicationVariant, AndroidExtension : AppExtension>(
    val context: Context,
    val androidExtension: AndroidExtension
) : Action<Variant> {
    private val logger = Logger.newLogger<Any>(NdkUploadTaskRegistration::class.java)

    // Whether the NDK symbols come from Unity or from a native build
    private var ndkType = UNDEFINED

    override fun execute(variant: Variant) {
        // Detection also sets ndkType, which the rest of this method depends on; when it returns
        // false, no task is registered for this variant.
        if (!ndkIsEnabled(variant)) {
            return
        }

        val project = context.project
        // The name checked is ndkUploadTask plus the capitalized variant name, for example
        // ndkUploadTaskRelease for variant release, so a repeated execute for the same variant
        // does not register a duplicate.
        if (project.isTaskRegistered("ndkUploadTask", variant)) {
            logger.warn(
                "NDK symbols upload task found for variant %s in the task graph. Skipping task registration."
                    .format(variant.name)
            )
            return
        }

        try {
            val taskProvider = GradleTask.registerTaskForVariant(
                context,
                "ndkUploadTask",
                NdkUploadTask::class.java,
                androidExtension,
                variant
            )
            // Both known NDK types make this variant's merge-resources task depend on the upload
            // task, so the upload runs whenever resources are merged; calling get() on that
            // provider realizes the merge task.
            when {
                ndkType == UNITY -> {
                    variant.mergeResourcesProvider.get().dependsOn(taskProvider)
                }
                ndkType == NATIVE -> {
                    variant.mergeResourcesProvider.get().dependsOn(taskProvider)
                }
                else -> {
                    logger.debug("Failed to register NDK upload task. Unknown NDK type.")
                }
            }

            taskProvider.configure { ndkTask ->
                // Unity NDK Symbols Upload configuration
                if (ndkType == UNITY) {
                    ndkTask.setNdkType(UNITY)
                    // Task names are built from the capitalized variant name, for example
                    // mergeReleaseJniLibFolders for release. tryGetTaskProvider returns null for
                    // any name that does not exist, and isTaskRegistered treats that as absent.
                    val mergeJniLibrariesTask =
                        context.project.tryGetTaskProvider("merge%sJniLibFolders".format(StringUtils.capitalize(variant.name)))
                    val transformNativeLibsWithMergeJniLibsForTask =
                        context.project.tryGetTaskProvider(
                            "transformNativeLibsWithMergeJniLibsFor%s".format(StringUtils.capitalize(variant.name))
                        )
                    val mergeNativeLibsTask =
                        context.project.tryGetTaskProvider("merge%sNativeLibs".format(StringUtils.capitalize(variant.name)))
                    val mergeNativeLibsTaskTransform =
                        isTaskRegistered(transformNativeLibsWithMergeJniLibsForTask) ||
                            isTaskRegistered(mergeNativeLibsTask)
                    // Ordering after the JNI folder merge is added only when that task exists and
                    // at least one of the two native-lib merge tasks also exists. mustRunAfter
                    // only orders the tasks; it does not force the merge task to run.
                    if (mergeNativeLibsTaskTransform && isTaskRegistered(mergeJniLibrariesTask)) {
                        ndkTask.mustRunAfter(mergeJniLibrariesTask)
                    }
                    // NativeBuild NDK Symbols Upload configuration
                } else if (ndkType == NATIVE) {
                    val externalNativeBuild =
                        context.project.tryGetTaskProvider("externalNativeBuild%s".format(StringUtils.capitalize(variant.name)))
                    // setNdkType(NATIVE) and the ordering are applied only when
                    // externalNativeBuild plus the variant name exists; otherwise neither call is
                    // made.
                    if (isTaskRegistered(externalNativeBuild)) {
                        ndkTask.setNdkType(NATIVE)
                        ndkTask.mustRunAfter(externalNativeBuild)
                    }
                } else {
                    logger.debug("Failed to register NDK upload task. Unknown NDK type.")
                }
            }
        } catch (e: UnknownTaskException) {
            // Any failed task lookup is wrapped in a TaskException, passed to
            // TestCheckpoints.exception and rethrown, so registration stops for this variant.
            val message =
                "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}."
                    .format("ndkUploadTask", variant.name)
            val exception = TaskException(message, e)
            TestCheckpoints.exception(exception)
            throw exception
        }
    }

    /**
     * Checks run in a fixed order: a Unity symbols file wins first, then a CMake path, then an
     * ndk-build path. Every branch assigns ndkType before it returns.
     */
    private fun ndkIsEnabled(variant: ApplicationVariant): Boolean {
        if (NdkUploadTask.isUnitySymbolsFilePresent(context, variant)) {
            logger.info("Unity symbols detected. Register symbols upload task for Unity process started.")
            ndkType = UNITY
            return true
        }

        // When the cmake block is null, this returns false without looking at ndkBuild; ndkBuild
        // is checked only when cmake exists but has no path.
        if (androidExtension.externalNativeBuild.cmake == null) {
            logger.debug("Cmake is null. NDK is not implemented.")
            ndkType = UNDEFINED
            return false
        }

        val cmakePath = androidExtension.externalNativeBuild.cmake.path
        if (cmakePath != null) {
            logger.debug("NDK detected. Cmake file exists in path %s.".format(cmakePath.path))
            ndkType = NATIVE
            return true
        } else {
            logger.debug("Cmake configuration doesn't exist. Searching for Native Build is started")
            if (androidExtension.externalNativeBuild.ndkBuild == null) {
                logger.debug("NdkBuild is null. NDK is not implemented.")
                ndkType = UNDEFINED
                return false
            }

            val ndkBuildPath = androidExtension.externalNativeBuild.ndkBuild.path
            // An ndkBuild block with no path counts as no NDK.
            return if (ndkBuildPath == null) {
                logger.debug("NdkBuild configuration exists but the file is null. NDK is not implemented.")
                ndkType = UNDEFINED
                false
            } else {
                logger.info("NDK detected. NdkBuild file exists in path %s.".format(ndkBuildPath.path))
                ndkType = NATIVE
                true
            }
        }
    }
}
